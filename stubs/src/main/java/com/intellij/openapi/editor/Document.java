// Stand-in for the IDE platform's Document: the text of an open file (see impl.DocumentImpl).
package com.intellij.openapi.editor;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
  String getText();
  String getText(TextRange range);
  int getTextLength();
  int getLineCount();
  int getLineNumber(int offset);
  int getLineStartOffset(int line);
  int getLineEndOffset(int line);
  void insertString(int offset, CharSequence text);
  void replaceString(int startOffset, int endOffset, CharSequence text);
}
