// Stand-in for the IDE platform's Wrapper panel: holds one content component.
package com.intellij.ui.components.panels;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds at most one centred component; setting another replaces the previous one.
 */
public class Wrapper extends JPanel {
  private JComponent content;

  public Wrapper() { super(new BorderLayout()); }
  public Wrapper(JComponent content) { this(); setContent(content); }

  public void setContent(JComponent content) {
    if (this.content == content) return;
    removeAll();
    this.content = content;
    if (content != null) add(content, BorderLayout.CENTER);
  }

  public JComponent getTargetComponent() { return content != null ? content : this; }
  public JComponent getContent() { return content; }
}
