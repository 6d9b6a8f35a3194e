// Stand-in for the IDE platform's system property helpers.
package com.intellij.util;

public class SystemProperties {
  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static String getUserHome() { return System.getProperty("user.home"); }
}
