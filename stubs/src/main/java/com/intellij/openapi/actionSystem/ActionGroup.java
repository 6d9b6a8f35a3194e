// Stand-in for the IDE platform's ActionGroup and DefaultActionGroup.
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;
import javax.swing.Icon;

public abstract class ActionGroup extends AnAction {
  public static final ActionGroup EMPTY_GROUP = new DefaultActionGroup();

  public ActionGroup() {}
  public ActionGroup(String text, boolean popup) { super(text); setPopup(popup); }
  public ActionGroup(Supplier<String> text, boolean popup) { super(text); setPopup(popup); }
  public ActionGroup(String text, String description, Icon icon) { super(text, description, icon); }
  public ActionGroup(Supplier<String> text, Supplier<String> description, Icon icon) { super(text, description, icon); }

  public abstract AnAction[] getChildren(AnActionEvent e);
  public boolean isPopup() { return getTemplatePresentation().isPopupGroup(); }
  public void setPopup(boolean popup) { getTemplatePresentation().setPopupGroup(popup); }
  @Override public void actionPerformed(AnActionEvent e) {}
}
