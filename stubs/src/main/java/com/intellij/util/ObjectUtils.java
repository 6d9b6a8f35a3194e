// Stand-in for the IDE platform's object helpers.
package com.intellij.util;

public final class ObjectUtils {
  public static <T> T notNull(T value, T defaultValue) { return value == null ? defaultValue : value; }
  public static <T> T tryCast(Object obj, Class<T> clazz) { return clazz.isInstance(obj) ? clazz.cast(obj) : null; }
}
