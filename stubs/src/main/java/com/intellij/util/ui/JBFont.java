// Stand-in for the IDE platform's scaled fonts: the label font, larger for headers.
package com.intellij.util.ui;

import java.awt.Font;
import javax.swing.UIManager;

public class JBFont extends Font {
  private JBFont(Font font) { super(font); }

  private static JBFont label(float size) {
    Font base = UIManager.getFont("Label.font");
    if (base == null) base = new Font(Font.DIALOG, Font.PLAIN, 13);
    return new JBFont(base.deriveFont(size));
  }

  public static JBFont h2() { return label(18f); }
  public static JBFont h3() { return label(16f); }
  public JBFont asBold() { return new JBFont(deriveFont(Font.BOLD)); }
}
