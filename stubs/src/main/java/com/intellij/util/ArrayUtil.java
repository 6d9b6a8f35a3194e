// Stand-in for the IDE platform's array helpers.
package com.intellij.util;

public class ArrayUtil extends ArrayUtilRt {
}
