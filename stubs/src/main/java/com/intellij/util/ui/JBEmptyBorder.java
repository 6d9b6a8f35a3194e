// Stand-in for the IDE platform's empty border.
package com.intellij.util.ui;

import javax.swing.border.EmptyBorder;

public class JBEmptyBorder extends EmptyBorder {
  /**
   * Offsets are used unscaled in this stub; the platform's border scales them to the UI.
   */
  public JBEmptyBorder(int offset) { super(offset, offset, offset, offset); }
  public JBEmptyBorder(int top, int left, int bottom, int right) { super(top, left, bottom, right); }
}
