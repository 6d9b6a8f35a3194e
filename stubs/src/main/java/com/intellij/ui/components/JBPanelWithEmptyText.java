// Stand-in for the IDE platform's JBPanelWithEmptyText: a panel that shows a status text while it is empty.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class JBPanelWithEmptyText extends JPanel {
  /**
   * The text is kept but never painted, unlike the platform's.
   */
  private final StatusText emptyText = new StatusText();

  public JBPanelWithEmptyText() { this(new FlowLayout()); }
  public JBPanelWithEmptyText(LayoutManager layout) { super(layout); }

  public StatusText getEmptyText() { return emptyText; }

  public JBPanelWithEmptyText withEmptyText(String text) { emptyText.setText(text); return this; }

  public JBPanelWithEmptyText withBorder(Border border) { setBorder(border); return this; }
}
