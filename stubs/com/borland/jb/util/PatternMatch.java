// Stand-in for the library class: SQL LIKE style matching with a multi, a single and an escape char.
package com.borland.jb.util;

public class PatternMatch {
  private String pattern;
  private char multi = '%', single = '_', escape;
  private char[] chars;
  private byte[] kinds; // 0 literal, 1 any one char, 2 any run of chars

  public void setPattern(String pattern) {
    this.pattern = pattern;
    chars = null;
  }

  public void setMultiChar(char c) {
    multi = c;
    chars = null;
  }

  public void setSingleChar(char c) {
    single = c;
    chars = null;
  }

  // 0 means no escape character.
  public void setEscapeChar(char c) {
    escape = c;
    chars = null;
  }

  public void validate() {
    int n = pattern == null ? 0 : pattern.length(), m = 0;
    char[] c = new char[n];
    byte[] k = new byte[n];
    for (int i = 0; i < n; i++, m++) {
      char ch = pattern.charAt(i);
      if (escape != 0 && ch == escape) {
        if (++i == n)
          throw new IllegalArgumentException("Pattern ends with the escape character: " + pattern);
        c[m] = pattern.charAt(i);
      } else {
        c[m] = ch;
        k[m] = (byte) (ch == multi ? 2 : ch == single ? 1 : 0);
      }
    }
    chars = java.util.Arrays.copyOf(c, m);
    kinds = java.util.Arrays.copyOf(k, m);
  }

  public boolean match(String s) {
    if (s == null)
      return false;
    if (chars == null)
      validate();
    int p = 0, i = 0, star = -1, mark = 0, m = chars.length, n = s.length();
    while (i < n) {
      if (p < m && (kinds[p] == 1 || kinds[p] == 0 && chars[p] == s.charAt(i))) {
        p++;
        i++;
      } else if (p < m && kinds[p] == 2) {
        star = p++;
        mark = i;
      } else if (star >= 0) {
        p = star + 1;
        i = ++mark;
      } else
        return false;
    }
    while (p < m && kinds[p] == 2)
      p++;
    return p == m;
  }
}
