// Stand-in for the IDE platform's user-defined path macros (none are defined on the console host).
package com.intellij.openapi.application;

import java.util.Map;

public class PathMacros {
  private static final PathMacros INSTANCE = new PathMacros();

  public static PathMacros getInstance() { return INSTANCE; }

  /**
   * Always empty here; the platform returns the user's macros.
   */
  public Map<String, String> getUserMacros() { return Map.of(); }
}
