// Stand-in for the IDE platform's set of shortcuts of an action.
package com.intellij.openapi.actionSystem;

public interface ShortcutSet {
  ShortcutSet EMPTY = () -> new Shortcut[0];

  Shortcut[] getShortcuts();
}
