// Stand-in for the IDE platform's keymap texts.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.ShortcutSet;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

public class KeymapUtil {
  public static String getFirstKeyboardShortcutText(ShortcutSet set) {
    if (set.getKeyStrokes().isEmpty()) return "";
    KeyStroke stroke = set.getKeyStrokes().get(0);
    String modifiers = InputEvent.getModifiersExText(stroke.getModifiers());
    return (modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(stroke.getKeyCode());
  }
}
