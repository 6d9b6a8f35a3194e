// Stand-in for the IDE platform's integer spinner: a plain Swing spinner over a range.
package com.intellij.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class JBIntSpinner extends JSpinner {
  public JBIntSpinner(int value, int min, int max) { super(new SpinnerNumberModel(value, min, max, 1)); }

  /** The number typed into the spinner's field (committed or not), kept in range. */
  public int getNumber() {
    SpinnerNumberModel model = (SpinnerNumberModel)getModel();
    int value = (Integer)model.getValue();
    if (getEditor() instanceof DefaultEditor editor) {
      try { value = Integer.parseInt(editor.getTextField().getText().trim()); }
      catch (NumberFormatException ignored) { }
    }
    return Math.max((Integer)model.getMinimum(), Math.min((Integer)model.getMaximum(), value));
  }
}
