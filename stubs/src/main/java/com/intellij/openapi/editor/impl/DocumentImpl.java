// Stand-in for the IDE platform's document implementation: a text buffer with line lookup and change listeners.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl extends UserDataHolderBase implements Document {
  /** Told of each change: its offset, the old length and the new length. */
  public interface ChangeListener { void changed(int offset, int oldLength, int newLength); }

  private final StringBuilder text;
  public final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

  public DocumentImpl(CharSequence text) { this.text = new StringBuilder(text); }

  @Override public String getText() { return text.toString(); }
  @Override public String getText(TextRange range) { return text.substring(range.getStartOffset(), range.getEndOffset()); }
  @Override public int getTextLength() { return text.length(); }
  @Override public int getLineCount() { return getLineNumber(text.length()) + 1; }

  /**
   * An offset past the end gives the last line here; the platform's document throws instead.
   */
  @Override public int getLineNumber(int offset) {
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) if (text.charAt(i) == '\n') line++;
    return line;
  }

  /**
   * A line past the last gives the text length here, where the platform throws.
   */
  @Override public int getLineStartOffset(int line) {
    int offset = 0;
    for (int l = 0; l < line; l++) {
      int next = text.indexOf("\n", offset);
      if (next < 0) return text.length();
      offset = next + 1;
    }
    return offset;
  }

  @Override public int getLineEndOffset(int line) {
    int end = text.indexOf("\n", getLineStartOffset(line));
    return end < 0 ? text.length() : end;
  }

  @Override public void insertString(int offset, CharSequence s) { replaceString(offset, offset, s); }

  @Override public void replaceString(int startOffset, int endOffset, CharSequence s) {
    text.replace(startOffset, endOffset, s.toString());
    for (ChangeListener l : listeners) l.changed(startOffset, endOffset - startOffset, s.length());
  }

}
