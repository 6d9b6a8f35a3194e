// Stand-in for the IDE platform's renderer of an inlay.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Graphics;
import java.awt.Rectangle;

public interface EditorCustomElementRenderer {
  int calcWidthInPixels(Inlay<?> inlay);
  default void paint(Inlay<?> inlay, Graphics g, Rectangle targetRegion, TextAttributes textAttributes) {}
}
