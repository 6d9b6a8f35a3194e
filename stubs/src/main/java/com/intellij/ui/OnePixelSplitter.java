// Stand-in for the IDE platform's OnePixelSplitter: two components side by side or one above the other.
package com.intellij.ui;

import java.awt.GridLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class OnePixelSplitter extends JPanel {
  private JComponent first;
  private JComponent second;
  private float proportion;

  public OnePixelSplitter(boolean vertical, float proportion) {
    // Equal grid halves; the proportion is only stored, while the platform's splitter sizes the
    // parts by it.
    super(new GridLayout(vertical ? 2 : 1, vertical ? 1 : 2));
    this.proportion = proportion;
    add(new JPanel());
    add(new JPanel());
  }

  public JComponent getFirstComponent() { return first; }
  public void setFirstComponent(JComponent c) { first = c; replace(0, c); }
  public JComponent getSecondComponent() { return second; }
  public void setSecondComponent(JComponent c) { second = c; replace(1, c); }
  public float getProportion() { return proportion; }
  public void setProportion(float proportion) { this.proportion = proportion; }

  private void replace(int index, JComponent c) {
    remove(index);
    add(c == null ? new JPanel() : c, index);
    revalidate();
  }
}
