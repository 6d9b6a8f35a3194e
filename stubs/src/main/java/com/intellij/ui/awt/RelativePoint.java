// Stand-in for the IDE platform's RelativePoint: a point in a component's coordinates.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;

public class RelativePoint {
  private final Component component;
  private final Point point;

  public RelativePoint(Component component, Point point) { this.component = component; this.point = point; }

  public static RelativePoint getSouthWestOf(javax.swing.JComponent component) {
    return new RelativePoint(component, new Point(0, component.getHeight()));
  }

  public Component getComponent() { return component; }
  public Point getPoint() { return point; }
}
