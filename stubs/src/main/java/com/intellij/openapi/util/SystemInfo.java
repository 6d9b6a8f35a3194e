// Stand-in for the IDE platform's OS facts.
package com.intellij.openapi.util;

public class SystemInfo extends SystemInfoRt {
  public static final boolean isUnix = !SystemInfoRt.isWindows;
}
