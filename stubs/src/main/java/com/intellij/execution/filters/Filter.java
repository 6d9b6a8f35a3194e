// Stand-in for the IDE platform's console filter: marks ranges of a printed line (links, highlighting).
package com.intellij.execution.filters;

import com.intellij.openapi.editor.markup.TextAttributes;

public interface Filter {
  Result applyFilter(String line, int entireLength);

  /**
   * Holds one range only; the platform's Result can carry several result items.
   */
  class Result {
    public final int highlightStartOffset;
    public final int highlightEndOffset;
    public final HyperlinkInfo hyperlinkInfo;
    public final TextAttributes highlightAttributes;

    public Result(int highlightStartOffset, int highlightEndOffset, HyperlinkInfo hyperlinkInfo, TextAttributes highlightAttributes) {
      this.highlightStartOffset = highlightStartOffset;
      this.highlightEndOffset = highlightEndOffset;
      this.hyperlinkInfo = hyperlinkInfo;
      this.highlightAttributes = highlightAttributes;
    }
  }
}
