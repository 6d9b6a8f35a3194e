// Stand-in for the IDE platform's VerticalFlowLayout: components one under another with gaps, optionally filling the
// width.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
  public static final int TOP = 0;

  private final int hGap;
  private final int vGap;
  private final boolean fillHorizontally;

  /**
   * Alignment and fillVertically are ignored in this stub, so components always stack from the top
   * at their preferred heights; the platform layout honours both.
   */
  public VerticalFlowLayout(int alignment, int hGap, int vGap, boolean fillHorizontally, boolean fillVertically) {
    this.hGap = hGap;
    this.vGap = vGap;
    this.fillHorizontally = fillHorizontally;
  }

  @Override public void addLayoutComponent(String name, Component comp) {}
  @Override public void removeLayoutComponent(Component comp) {}

  @Override public Dimension preferredLayoutSize(Container parent) {
    Insets insets = parent.getInsets();
    int width = 0, height = vGap;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      width = Math.max(width, d.width);
      height += d.height + vGap;
    }
    return new Dimension(width + 2 * hGap + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

  @Override public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int y = insets.top + vGap;
    int available = parent.getWidth() - insets.left - insets.right - 2 * hGap;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      c.setBounds(insets.left + hGap, y, fillHorizontally ? available : Math.min(d.width, available), d.height);
      y += d.height + vGap;
    }
  }
}
