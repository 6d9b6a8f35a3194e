// Stand-in for the IDE platform's JBRadioButton: a plain Swing JRadioButton.
package com.intellij.ui.components;

import javax.swing.JRadioButton;

public class JBRadioButton extends JRadioButton {
  public JBRadioButton() {}
  public JBRadioButton(String text) { super(text); }
  public JBRadioButton(String text, boolean selected) { super(text, selected); }
}
