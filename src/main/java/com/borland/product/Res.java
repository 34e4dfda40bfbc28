/*
 * Loads the product string table once when the class initializes and returns its entries by
 * integer index.
 */
package com.borland.product;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {

  final static StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.product.ResTable");

  static String getString(int key) {
    return bundle.getString(key);
  }

}
