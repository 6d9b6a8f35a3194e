// Stand-in for the IDE platform's ComponentContainer: something disposable that has a component.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

public interface ComponentContainer extends Disposable {
  JComponent getComponent();
  JComponent getPreferredFocusableComponent();
}
