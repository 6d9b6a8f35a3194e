// Stand-in for the IDE platform's string helpers.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtil {
  public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
  public static boolean isNotEmpty(String s) { return !isEmpty(s); }
  public static boolean isEmptyOrSpaces(String s) { return s == null || s.isBlank(); }
  public static String notNullize(String s) { return s == null ? "" : s; }
  public static String nullize(String s) { return isEmpty(s) ? null : s; }
  public static String trim(String s) { return s == null ? null : s.trim(); }
  public static String toLowerCase(String s) { return s == null ? null : s.toLowerCase(Locale.ENGLISH); }

  /** Splits on the separator, dropping empty parts. */
  public static List<String> split(String s, String separator) {
    List<String> result = new ArrayList<>();
    for (String part : s.split(java.util.regex.Pattern.quote(separator))) if (!part.isEmpty()) result.add(part);
    return result;
  }

  public static <T> String join(java.util.Collection<? extends T> items, java.util.function.Function<? super T, String> f, String separator) {
    StringBuilder result = new StringBuilder();
    for (T item : items) {
      if (result.length() > 0) result.append(separator);
      result.append(f.apply(item));
    }
    return result.toString();
  }

  public static String trimEnd(String s, String suffix) { return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s; }

  public static String formatFileSize(long bytes) {
    String[] units = {"B", "kB", "MB", "GB", "TB"};
    double value = bytes;
    int unit = 0;
    while (value >= 1024 && unit < units.length - 1) { value /= 1024; unit++; }
    return unit == 0 ? bytes + " B" : String.format(java.util.Locale.ROOT, "%.2f %s", value, units[unit]);
  }
}
