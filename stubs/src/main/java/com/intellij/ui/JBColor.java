// Stand-in for the IDE platform's theme-aware colors: plain colors.
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);
  public static final JBColor RED = new JBColor(Color.RED, Color.RED);
  public static final JBColor BLUE = new JBColor(Color.BLUE, Color.BLUE);

  /**
   * The dark color is ignored; the platform's JBColor uses it under dark themes.
   */
  public JBColor(Color regular, Color dark) { super(regular.getRGB(), true); }
  public JBColor(int rgb, int darkRgb) { super(rgb); }

  public static Color border() { return GRAY; }
}
