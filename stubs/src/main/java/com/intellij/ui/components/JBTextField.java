// Stand-in for the IDE platform's JBTextField: a plain Swing JTextField.
package com.intellij.ui.components;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
  public JBTextField() {}
  public JBTextField(String text) { super(text); }
  public JBTextField(int columns) { super(columns); }
  public JBTextField(String text, int columns) { super(text, columns); }

  private final com.intellij.util.ui.StatusText emptyText = new com.intellij.util.ui.StatusText();

  /** The placeholder shown while the field is empty; the console host names the field by it when it has no label. */
  public com.intellij.util.ui.StatusText getEmptyText() { return emptyText; }
}
