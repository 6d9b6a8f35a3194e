// Stand-in for the IDE platform's NonOpaquePanel: a transparent panel.
package com.intellij.ui.components.panels;

import javax.swing.JPanel;

public class NonOpaquePanel extends JPanel {
  public NonOpaquePanel() { setOpaque(false); }
}
