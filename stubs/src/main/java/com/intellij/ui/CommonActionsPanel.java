// Stand-in for the IDE platform's common list actions (add, remove, edit, ...) and their shortcuts.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ShortcutSet;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

public class CommonActionsPanel {
  public enum Buttons { ADD, REMOVE, EDIT, UP, DOWN }

  public static ShortcutSet getCommonShortcut(Buttons button) {
    return switch (button) {
      case ADD -> new com.intellij.openapi.actionSystem.CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
      case REMOVE -> new com.intellij.openapi.actionSystem.CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
      case EDIT -> new com.intellij.openapi.actionSystem.CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      case UP -> new com.intellij.openapi.actionSystem.CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK));
      case DOWN -> new com.intellij.openapi.actionSystem.CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK));
    };
  }
}
