// Stand-in for the IDE platform's file helpers.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

public class FileUtil {
  public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }
  public static String toSystemDependentName(String path) { return path.replace('/', File.separatorChar).replace('\\', File.separatorChar); }

  /** Collapses repeated slashes and turns separators into '/'. */
  public static String normalize(String path) { return toSystemIndependentName(path).replaceAll("/{2,}", "/"); }

  /** Resolves "." and ".." segments of a path that uses the given separator. */
  public static String toCanonicalPath(String path, char separator) {
    if (path == null || path.isEmpty()) return path;
    String sep = String.valueOf(separator);
    boolean absolute = path.startsWith(sep);
    java.util.ArrayDeque<String> parts = new java.util.ArrayDeque<>();
    for (String part : path.split(java.util.regex.Pattern.quote(sep))) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..")) { if (!parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast(); else if (!absolute) parts.addLast(part); }
      else parts.addLast(part);
    }
    String joined = String.join(sep, parts);
    return absolute ? sep + joined : joined;
  }

  public static boolean filesEqual(File a, File b) {
    if (a == null || b == null) return a == b;
    return Objects.equals(a.getAbsoluteFile().toPath().normalize(), b.getAbsoluteFile().toPath().normalize());
  }

  public static File createTempFile(String prefix, String suffix) throws IOException { return createTempFile(prefix, suffix, false); }

  public static File createTempFile(String prefix, String suffix, boolean deleteOnExit) throws IOException {
    File file = Files.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix).toFile();
    if (deleteOnExit) file.deleteOnExit();
    return file;
  }

  public static boolean createParentDirs(File file) {
    File parent = file.getParentFile();
    return parent == null || parent.isDirectory() || parent.mkdirs();
  }

  public static boolean createIfDoesntExist(File file) {
    try {
      createParentDirs(file);
      return file.exists() || file.createNewFile();
    }
    catch (IOException e) {
      return false;
    }
  }

  public static boolean createDirectory(File dir) { return dir.isDirectory() || dir.mkdirs(); }
}
