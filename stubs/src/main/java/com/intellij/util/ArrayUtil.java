// Stand-in for the IDE platform's array helpers.
package com.intellij.util;

public class ArrayUtil extends ArrayUtilRt {
  public static <T> T getFirstElement(T[] array) { return array == null || array.length == 0 ? null : array[0]; }
}
