// Stand-in for the IDE platform's path string helpers.
package com.intellij.util;

public class PathUtil {
  /** The part of a '/'-separated path before its last segment ("" when there is none). */
  public static String getParentPath(String path) {
    if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
    int slash = path.lastIndexOf('/');
    return slash < 0 ? "" : slash == 0 ? "/" : path.substring(0, slash);
  }

  public static String getFileName(String path) {
    if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** The jar (or class folder) a class was loaded from. */
  public static String getJarPathForClass(Class<?> aClass) {
    try {
      return java.nio.file.Path.of(aClass.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
    catch (java.net.URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }
}
