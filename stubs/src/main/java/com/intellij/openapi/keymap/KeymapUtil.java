// Stand-in for the IDE platform's KeymapUtil: the console host has no keymap, so no shortcuts.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.actionSystem.ShortcutSet;

public final class KeymapUtil {
  private KeymapUtil() {}

  public static ShortcutSet getActiveKeymapShortcuts(String actionId) { return ShortcutSet.EMPTY; }

  public static String getFirstKeyboardShortcutText(ShortcutSet set) { return ""; }

  public static String getFirstKeyboardShortcutText(Shortcut shortcut) { return ""; }
}
