// Stand-in for the IDE platform's PATH lookup.
package com.intellij.execution.configurations;

import java.io.File;

public class PathEnvironmentVariableUtil {
  public static File findInPath(String fileBaseName) {
    String path = System.getenv("PATH");
    if (path == null) return null;
    for (String dir : path.split(File.pathSeparator)) {
      if (dir.isEmpty()) continue;
      File candidate = new File(dir, fileBaseName);
      if (candidate.isFile() && candidate.canExecute()) return candidate;
    }
    return null;
  }
}
