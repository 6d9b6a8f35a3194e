// Stand-in for the IDE platform's environment of the IDE process.
package com.intellij.util;

import java.util.Map;

public class EnvironmentUtil {
  public static Map<String, String> getEnvironmentMap() { return System.getenv(); }
  public static String getValue(String name) { return System.getenv(name); }
}
