// Stand-in for the library class: a resource bundle whose messages are looked up by int key.
package com.borland.jb.util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class StringArrayResourceBundle extends ResourceBundle {
  protected String[] strings;

  public String getString(int key) {
    return strings[key];
  }

  public String format(int key, Object... args) {
    return MessageFormat.format(strings[key], args);
  }

  protected Object handleGetObject(String key) {
    try {
      int i = Integer.parseInt(key);
      return i >= 0 && i < strings.length ? strings[i] : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public Enumeration<String> getKeys() {
    java.util.ArrayList<String> keys = new java.util.ArrayList<>();
    for (int i = 0; i < strings.length; i++)
      keys.add(Integer.toString(i));
    return Collections.enumeration(keys);
  }
}
