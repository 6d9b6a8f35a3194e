// Stand-in for the IDE platform's ActionToolbar: a row of a group's actions acting on a target component.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
  java.awt.Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new java.awt.Dimension(22, 22);

  JComponent getComponent();
  JComponent getTargetComponent();
  void setTargetComponent(JComponent component);
  ActionGroup getActionGroup();
}
