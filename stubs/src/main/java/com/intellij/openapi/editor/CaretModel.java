// Stand-in for the IDE platform's CaretModel: one caret.
package com.intellij.openapi.editor;

public interface CaretModel {
  Caret getCurrentCaret();
  default int getOffset() { return getCurrentCaret().getOffset(); }
  default void moveToOffset(int offset) { getCurrentCaret().moveToOffset(offset); }
}
