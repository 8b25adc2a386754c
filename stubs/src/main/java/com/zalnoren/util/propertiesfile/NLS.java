/*
 * Stand-in for the maker's platform: base of message classes; fmt fills {0} of a pattern.
 */
package com.zalnoren.util.propertiesfile;

import java.text.MessageFormat;

public class NLS {
  protected NLS() {
  }

  public static String fmt(String pattern, Object arg) {
    return MessageFormat.format(pattern, new Object[] {arg});
  }
}
