// Stand-in for the IDE platform's small functional interfaces.
package com.intellij.openapi.util;

public interface Computable<T> {
  T compute();
}
