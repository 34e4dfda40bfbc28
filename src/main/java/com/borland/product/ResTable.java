/*
 * String-array resource bundle holding the two licensing error messages, looked up by position
 * through Res.getString.
 */
package com.borland.product;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {

  public ResTable() {
    strings = new String[] {
      "Corrupted license file",
      "Unable to find licensing information.  Please consult printed documentation for license terms.",
    };
  }

}
