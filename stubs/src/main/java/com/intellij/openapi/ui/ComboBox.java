// Stand-in for the IDE platform's ComboBox: a Swing combo box.
package com.intellij.openapi.ui;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() { super(new DefaultComboBoxModel<>()); }
  public ComboBox(ComboBoxModel<E> model) { super(model); }
  public ComboBox(E[] items) { super(items); }
  /**
   * The width is ignored here, while the platform sets it as the minimum and preferred width.
   */
  public ComboBox(ComboBoxModel<E> model, int width) { super(model); }

  public void setMinimumAndPreferredWidth(int width) {}
  public int getMinimumAndPreferredWidth() { return 0; }
  public void setSwingPopup(boolean swingPopup) {}
  public boolean isSwingPopup() { return true; }
}
