// Stand-in for the IDE platform's ActionButtonWithText: a toolbar button labelled with the presentation's text.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import java.awt.Dimension;
import javax.swing.JButton;

public class ActionButtonWithText extends JButton {
  public ActionButtonWithText(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
    // The action and place are ignored, so a click runs nothing here, unlike the platform button,
    // which performs the action.
    super(presentation.getText());
    setMinimumSize(minimumSize);
  }

  protected boolean shallPaintDownArrow() { return false; }
}
