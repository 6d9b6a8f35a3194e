// Stand-in for the IDE platform's PopupHandler: context menus of components (the console host has no mouse).
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import javax.swing.JComponent;

public final class PopupHandler {
  private PopupHandler() {}

  public static MouseListener installPopupMenu(JComponent component, ActionGroup group, String place) { return new MouseAdapter() {}; }
}
