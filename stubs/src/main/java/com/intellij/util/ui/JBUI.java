// Stand-in for the IDE platform's JBUI: scaling (none here) and theme colours.
package com.intellij.util.ui;

import java.awt.Color;

public final class JBUI {
  private JBUI() {}

  /**
   * This returns the value unchanged, while the platform multiplies it by the user-interface scale
   * factor.
   */
  public static int scale(int i) { return i; }

  public static java.awt.Insets emptyInsets() { return new java.awt.Insets(0, 0, 0, 0); }

  public static java.awt.Insets insetsTop(int top) { return new java.awt.Insets(top, 0, 0, 0); }

  public static final class Borders {
    public static javax.swing.border.Border empty() { return javax.swing.BorderFactory.createEmptyBorder(); }
    public static javax.swing.border.Border customLineBottom(Color color) { return customLine(color, 0, 0, 1, 0); }
    public static javax.swing.border.Border empty(int topAndBottom, int leftAndRight) { return javax.swing.BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight); }
    public static javax.swing.border.Border customLine(Color color, int thickness) { return customLine(color, thickness, thickness, thickness, thickness); }
    public static javax.swing.border.Border emptyRight(int right) { return javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, right); }
    public static javax.swing.border.Border customLine(Color color, int top, int left, int bottom, int right) {
      return javax.swing.BorderFactory.createMatteBorder(top, left, bottom, right, color);
    }
  }

  /**
   * These are fixed colours here, while the platform's values follow the current theme.
   */
  public static final class CurrentTheme {
    public static final class Popup {
      public static final Color BACKGROUND = Color.WHITE;
      public static Color borderColor(boolean active) { return Color.GRAY; }
    }

    public static final class Link {
      public static final class Foreground {
        public static final Color ENABLED = new Color(0x2470B3);
      }
    }

    public static final class ContextHelp {
      public static final Color FOREGROUND = Color.GRAY;
    }
  }
}
