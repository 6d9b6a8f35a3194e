// Stand-in for the IDE platform's PopupHandler: context menus of components (the console host has no mouse: it keeps
// a component's menu group as a client property, and its `tree menu` command lists and runs the group's entries).
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import javax.swing.JComponent;

public final class PopupHandler {
  private PopupHandler() {}

  public static MouseListener installPopupMenu(JComponent component, ActionGroup group, String place) {
    component.putClientProperty(PopupHandler.class, group);
    return new MouseAdapter() {};
  }

  /** The context menu group installed on the component, or null. */
  public static ActionGroup menuOf(JComponent component) { return (ActionGroup)component.getClientProperty(PopupHandler.class); }
}
