// Stand-in for the IDE platform's SwingHelper: the text truncation the project calls.
package com.intellij.util.ui;

import java.awt.FontMetrics;

public final class SwingHelper {
  private SwingHelper() {}

  public static String truncateStringWithEllipsis(String text, int maxWidth, FontMetrics fm) {
    if (fm.stringWidth(text) <= maxWidth) return text;
    String s = text;
    while (!s.isEmpty() && fm.stringWidth(s + "...") > maxWidth) s = s.substring(0, s.length() - 1);
    return s + "...";
  }
}
