// Stand-in for the IDE platform's HorizontalLayout: components in a row, "LEFT" ones from the left edge and "RIGHT"
// ones from the right edge, each at its preferred width, vertically centred, with a gap between them.
package com.intellij.ui.components.panels;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

public class HorizontalLayout implements LayoutManager2 {
  public static final String LEFT = "LEFT";
  public static final String RIGHT = "RIGHT";

  private final int gap;
  private final List<Component> left = new ArrayList<>();
  private final List<Component> right = new ArrayList<>();

  public HorizontalLayout(int gap) { this.gap = gap; }

  /**
   * The vertical gap and alignment are ignored here; the platform's layout honours its alignment
   * argument.
   */
  public HorizontalLayout(int gap, int verticalGap, int alignment, Object unused) { this(gap); }

  /**
   * Any constraint other than RIGHT goes to the left group, CENTER included; the platform's layout
   * has a separate centre group.
   */
  @Override public void addLayoutComponent(Component comp, Object constraints) {
    (RIGHT.equals(constraints) ? right : left).add(comp);
  }

  @Override public void addLayoutComponent(String name, Component comp) { addLayoutComponent(comp, name); }

  @Override public void removeLayoutComponent(Component comp) {
    left.remove(comp);
    right.remove(comp);
  }

  @Override public Dimension preferredLayoutSize(Container parent) {
    int width = 0, height = 0, count = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension size = c.getPreferredSize();
      width += size.width;
      height = Math.max(height, size.height);
      count++;
    }
    Insets insets = parent.getInsets();
    return new Dimension(width + Math.max(0, count - 1) * gap + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override public Dimension minimumLayoutSize(Container parent) { return preferredLayoutSize(parent); }

  @Override public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }

  @Override public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int height = parent.getHeight() - insets.top - insets.bottom;
    int x = insets.left;
    for (Component c : left) {
      if (!c.isVisible()) continue;
      Dimension size = c.getPreferredSize();
      // This is always centred vertically, whereas the platform's layout aligns by its alignment
      // setting.
      c.setBounds(x, insets.top + Math.max(0, (height - size.height) / 2), size.width, Math.min(size.height, height));
      x += size.width + gap;
    }
    x = parent.getWidth() - insets.right;
    for (Component c : right) {
      if (!c.isVisible()) continue;
      Dimension size = c.getPreferredSize();
      x -= size.width;
      c.setBounds(x, insets.top + Math.max(0, (height - size.height) / 2), size.width, Math.min(size.height, height));
      x -= gap;
    }
  }

  @Override public float getLayoutAlignmentX(Container target) { return 0; }

  @Override public float getLayoutAlignmentY(Container target) { return 0.5f; }

  @Override public void invalidateLayout(Container target) {}
}
