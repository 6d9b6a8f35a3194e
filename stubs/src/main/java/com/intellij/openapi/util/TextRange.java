// Stand-in for the IDE platform's TextRange: [start, end) offsets.
package com.intellij.openapi.util;

public class TextRange {
  private final int startOffset;
  private final int endOffset;

  /**
   * No start <= end check, unlike the platform's asserting constructor.
   */
  public TextRange(int startOffset, int endOffset) { this.startOffset = startOffset; this.endOffset = endOffset; }

  public int getStartOffset() { return startOffset; }
  public int getEndOffset() { return endOffset; }
  @Override public boolean equals(Object o) { return o instanceof TextRange r && r.startOffset == startOffset && r.endOffset == endOffset; }
  @Override public int hashCode() { return 31 * startOffset + endOffset; }
  @Override public String toString() { return "(" + startOffset + "," + endOffset + ")"; }
}
