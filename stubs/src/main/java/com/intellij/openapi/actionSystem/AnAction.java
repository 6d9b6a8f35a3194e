// Stand-in for the IDE platform's AnAction: the console host runs an action by id (update, then actionPerformed).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.DumbAware;
import java.util.function.Supplier;
import javax.swing.Icon;

public abstract class AnAction implements ActionUpdateThreadAware {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];
  private final Presentation templatePresentation = new Presentation();

  public AnAction() {}
  public AnAction(Icon icon) { templatePresentation.setIcon(icon); }
  public AnAction(String text) { templatePresentation.setText(text); }
  public AnAction(Supplier<String> text) { templatePresentation.setText(text); }
  public AnAction(String text, String description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }
  public AnAction(Supplier<String> text, Supplier<String> description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description == null ? null : description.get());
    templatePresentation.setIcon(icon);
  }
  public AnAction(Supplier<String> text, Icon icon) { this(text, null, icon); }

  public void update(AnActionEvent e) {}
  public abstract void actionPerformed(AnActionEvent e);
  public void beforeActionPerformedUpdate(AnActionEvent e) { update(e); }
  @Override public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }
  public final Presentation getTemplatePresentation() { return templatePresentation; }
  public String getTemplateText() { return templatePresentation.getText(); }
  public boolean isDumbAware() { return this instanceof DumbAware; }
  public boolean displayTextInToolbar() { return false; }
  public boolean useSmallerFontForTextInToolbar() { return false; }
  public void setDefaultIcon(boolean isDefaultIconSet) {}
  public final void copyFrom(AnAction other) { templatePresentation.copyFrom(other.templatePresentation); }
  public final void copyShortcutFrom(AnAction other) {}
  /**
   * Both overloads ignore their arguments in this stub, unlike the platform, which makes the set
   * this action's shortcuts and binds them on the given component.
   */
  public void registerCustomShortcutSet(Object shortcutSet, javax.swing.JComponent component) {}
  public void registerCustomShortcutSet(Object shortcutSet, javax.swing.JComponent component, com.intellij.openapi.Disposable parent) {}
  /**
   * Gives null in this stub, while the platform returns an empty shortcut set when none was set.
   */
  public Object getShortcutSet() { return null; }
  public void setShortcutSet(Object shortcutSet) {}

  @Override public String toString() { return String.valueOf(templatePresentation.getText()); }
}
