// Stand-in for the IDE platform's Caret.
package com.intellij.openapi.editor;

public interface Caret {
  int getOffset();
  void moveToOffset(int offset);
}
