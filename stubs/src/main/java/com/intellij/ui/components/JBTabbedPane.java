// Stand-in for the IDE platform's JBTabbedPane: a Swing tabbed pane.
package com.intellij.ui.components;

public class JBTabbedPane extends javax.swing.JTabbedPane {
  /**
   * The insets are ignored here, though the platform applies them to tab components.
   */
  public void setTabComponentInsets(java.awt.Insets insets) {}
}
