package com.borland.datastore.driver;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Messages of the driver and the server, looked up by int key.
 */
public class Res {

  static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)
      ResourceBundle.getBundle("com.borland.datastore.driver.ResTable");
}
