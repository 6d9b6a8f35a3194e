// Stand-in for the IDE platform's KeymapUtil: the console host has no keymap, so actions have no shortcuts; a given
// shortcut is shown as its keys.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.ShortcutSet;

public final class KeymapUtil {
  private KeymapUtil() {}

  public static ShortcutSet getActiveKeymapShortcuts(String actionId) { return ShortcutSet.EMPTY; }

  public static String getFirstKeyboardShortcutText(ShortcutSet set) {
    for (Shortcut shortcut : set.getShortcuts()) {
      String text = getFirstKeyboardShortcutText(shortcut);
      if (!text.isEmpty()) return text;
    }
    return "";
  }

  public static String getFirstKeyboardShortcutText(Shortcut shortcut) {
    if (!(shortcut instanceof com.intellij.openapi.actionSystem.KeyboardShortcut keyboard)) return "";
    javax.swing.KeyStroke stroke = keyboard.getFirstKeyStroke();
    String modifiers = java.awt.event.InputEvent.getModifiersExText(stroke.getModifiers());
    return (modifiers.isEmpty() ? "" : modifiers + "+") + java.awt.event.KeyEvent.getKeyText(stroke.getKeyCode());
  }
}
