// Stand-in for the IDE platform's IconWithTextAction: an action whose toolbar button shows its icon and text.
package com.intellij.openapi.roots.ui.configuration.actions;

import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;
import javax.swing.JComponent;

public abstract class IconWithTextAction extends AnAction {
  public JComponent createCustomComponent(Presentation presentation, String place) {
    return new ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
  }
}
