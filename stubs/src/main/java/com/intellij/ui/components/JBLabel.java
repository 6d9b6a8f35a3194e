// Stand-in for the IDE platform's JBLabel: a plain Swing JLabel.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel() {}
  public JBLabel(String text) { super(text); }
  public JBLabel(javax.swing.Icon icon) { super(icon); }
}
