// Stand-in for the IDE platform's OS facts (run-time part).
package com.intellij.openapi.util;

import java.util.Locale;

public class SystemInfoRt {
  public static final String OS_NAME = System.getProperty("os.name");
  private static final String NAME = OS_NAME.toLowerCase(Locale.ENGLISH);
  public static final boolean isWindows = NAME.startsWith("windows");
  public static final boolean isMac = NAME.startsWith("mac");
  public static final boolean isLinux = NAME.startsWith("linux");
  public static final boolean isFileSystemCaseSensitive = !isWindows && !isMac;
}
