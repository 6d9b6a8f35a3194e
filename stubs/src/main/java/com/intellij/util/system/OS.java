// Stand-in for the IDE platform's OS enumeration.
package com.intellij.util.system;

import com.intellij.openapi.util.SystemInfoRt;

public enum OS {
  Windows, macOS, Linux, FreeBSD, Other;

  /**
   * FreeBSD is never chosen in this stub; the platform detects it from os.name.
   */
  public static final OS CURRENT = SystemInfoRt.isWindows ? Windows : SystemInfoRt.isMac ? macOS : SystemInfoRt.isLinux ? Linux : Other;
}
