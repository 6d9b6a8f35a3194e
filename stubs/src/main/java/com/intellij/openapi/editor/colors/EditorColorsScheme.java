// Stand-in for the IDE platform's EditorColorsScheme.
package com.intellij.openapi.editor.colors;

import java.awt.Font;

public interface EditorColorsScheme {
  /**
   * The same plain monospaced 13 for every type, not the scheme's fonts as in the platform.
   */
  default Font getFont(EditorFontType type) { return new Font(Font.MONOSPACED, Font.PLAIN, 13); }
}
