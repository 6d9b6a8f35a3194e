// Stand-in for the IDE platform's EmptyIcon: a blank icon of a given size (placeholders for missing icons).
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public final class EmptyIcon implements Icon {
  public static final Icon ICON_16 = new EmptyIcon(16, 16);
  public static final Icon ICON_0 = new EmptyIcon(0, 0);
  private final int width;
  private final int height;

  private EmptyIcon(int width, int height) { this.width = width; this.height = height; }

  public static Icon create(int size) { return new EmptyIcon(size, size); }
  public static Icon create(int width, int height) { return new EmptyIcon(width, height); }

  @Override public void paintIcon(Component c, Graphics g, int x, int y) {}
  @Override public int getIconWidth() { return width; }
  @Override public int getIconHeight() { return height; }
}
