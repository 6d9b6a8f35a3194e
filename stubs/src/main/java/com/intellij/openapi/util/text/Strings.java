// Stand-in for the IDE platform's Strings helpers: the null-safe checks the project calls.
package com.intellij.openapi.util.text;

public final class Strings {
  private Strings() {}

  public static String notNullize(String s) { return s == null ? "" : s; }

  public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

  public static boolean isNotEmpty(String s) { return s != null && !s.isEmpty(); }
}
