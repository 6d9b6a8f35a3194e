// Stand-in for the IDE platform's named UI colors.
package com.intellij.util.ui;

import java.awt.Color;

public class NamedColorUtil {
  /**
   * Always gray here; the platform's colour follows the current theme.
   */
  public static Color getInactiveTextColor() { return Color.GRAY; }
}
