package com.borland.datastore.jdbc;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Resources of the jdbc classes: "SQLSTATE:message" strings, looked up by int key.
 */
public class Res {

  static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)
      ResourceBundle.getBundle("com.borland.datastore.jdbc.ResTable");
}
