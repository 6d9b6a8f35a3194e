// Stand-in for the IDE platform's ActionToolbar: a row of a group's actions acting on a target component.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
  JComponent getComponent();
  JComponent getTargetComponent();
  void setTargetComponent(JComponent component);
  ActionGroup getActionGroup();
}
