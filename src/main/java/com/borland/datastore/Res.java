/*
 * Loads the ResTable resource bundle once, when the class initializes, and lookup maps a numeric
 * message code to its string.
 */
package com.borland.datastore;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Resource constants for JDataStore classes
 *
 */
public class Res {

  static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)
      ResourceBundle.getBundle("com.borland.datastore.ResTable");

  static String lookup(int error) {
    return bundle.getString(error);
  }
}
