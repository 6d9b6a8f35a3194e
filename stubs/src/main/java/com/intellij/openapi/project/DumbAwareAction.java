// Stand-in for the IDE platform's DumbAwareAction.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.Icon;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
  public DumbAwareAction() {}
  public DumbAwareAction(Icon icon) { super(icon); }
  public DumbAwareAction(String text) { super(text); }
  public DumbAwareAction(Supplier<String> text) { super(text); }
  public DumbAwareAction(String text, String description, Icon icon) { super(text, description, icon); }
  public DumbAwareAction(Supplier<String> text, Supplier<String> description, Icon icon) { super(text, description, icon); }
  public DumbAwareAction(Supplier<String> text, Icon icon) { super(text, icon); }

  public static DumbAwareAction create(Consumer<? super AnActionEvent> actionPerformed) {
    return new DumbAwareAction() {
      @Override public void actionPerformed(AnActionEvent e) { actionPerformed.accept(e); }
    };
  }

  public static DumbAwareAction create(String text, Consumer<? super AnActionEvent> actionPerformed) {
    return new DumbAwareAction(text) {
      @Override public void actionPerformed(AnActionEvent e) { actionPerformed.accept(e); }
    };
  }

  public static DumbAwareAction create(String text, Icon icon, Consumer<? super AnActionEvent> actionPerformed) {
    return new DumbAwareAction(text, null, icon) {
      @Override public void actionPerformed(AnActionEvent e) { actionPerformed.accept(e); }
    };
  }
}
