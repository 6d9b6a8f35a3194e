// Stand-in for the IDE platform's HintUtil: hint labels (the console host prints their text when shown).
package com.intellij.codeInsight.hint;

import com.intellij.ui.HintHint;
import com.intellij.ui.SimpleColoredComponent;
import java.awt.BorderLayout;
import java.awt.Color;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class HintUtil {
  private static final Color ERROR_COLOR = new Color(0xFFDCDC);

  private HintUtil() {}

  /**
   * This stub always gives one fixed color; the platform's HintUtil gives a theme-aware color that
   * changes with the light or dark theme.
   */
  public static Color getErrorColor() { return ERROR_COLOR; }

  public static HintLabel createLabel(String text, Icon icon, Color color, HintHint hintHint) {
    HintLabel label = new HintLabel();
    label.setText(text, hintHint);
    label.label.setIcon(icon);
    label.setBackground(color);
    return label;
  }

  public static HintLabel createErrorLabel(String text) { return createLabel(text, null, ERROR_COLOR, new HintHint()); }

  public static class HintLabel extends JPanel {
    private final JLabel label = new JLabel();

    public HintLabel() {
      super(new BorderLayout());
      add(label, BorderLayout.CENTER);
    }

    public void setText(String text, HintHint hintHint) { label.setText(text); }

    public void setText(SimpleColoredComponent component) { label.setText(component.getCharSequence(false).toString()); }
  }
}
