// Stand-in for the IDE platform's CustomShortcutSet: a shortcut set made of given keystrokes.
package com.intellij.openapi.actionSystem;

import java.util.Arrays;
import javax.swing.KeyStroke;

public class CustomShortcutSet implements ShortcutSet {
  private final Shortcut[] shortcuts;

  public CustomShortcutSet(KeyStroke... keyStrokes) {
    shortcuts = Arrays.stream(keyStrokes).map(KeyboardShortcut::new).toArray(Shortcut[]::new);
  }

  @Override public Shortcut[] getShortcuts() { return shortcuts; }
}
