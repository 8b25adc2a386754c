/*
 * Stand-in for the maker's platform: reads framework properties, which fall back to system
 * properties.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public final class PropertyUtils {
  private PropertyUtils() {
  }

  public static String getProperty(BundleContext context, String key, String def) {
    String value = context.getProperty(key);
    return value == null ? def : value;
  }

  /** The property as an Integer, or def when it is unset or not a number. */
  public static Integer getInteger(BundleContext context, String key, int def) {
    try {
      return Integer.valueOf(getProperty(context, key, String.valueOf(def)).trim());
    } catch (NumberFormatException e) {
      return Integer.valueOf(def);
    }
  }

  /** True only when the property is "true", ignoring case. */
  public static boolean getBoolean(BundleContext context, String key) {
    return Boolean.parseBoolean(getProperty(context, key, null));
  }
}
