// Stand-in for the IDE platform's KeyboardShortcut: one keystroke.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

public class KeyboardShortcut extends Shortcut {
  private final KeyStroke firstKeyStroke;

  public KeyboardShortcut(KeyStroke firstKeyStroke) { this.firstKeyStroke = firstKeyStroke; }

  public KeyStroke getFirstKeyStroke() { return firstKeyStroke; }
}
