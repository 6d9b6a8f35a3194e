// Stand-in for the IDE platform's common shortcuts: the console host has no keyboard, so they are empty.
package com.intellij.openapi.actionSystem;

public final class CommonShortcuts {
  private CommonShortcuts() {}

  public static ShortcutSet getCtrlEnter() { return ShortcutSet.EMPTY; }
}
