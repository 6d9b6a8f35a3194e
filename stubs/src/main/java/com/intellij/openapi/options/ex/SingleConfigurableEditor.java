// Stand-in for the IDE platform's dialog of one configurable: answered on the console as a form (host.ConsoleForm).
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import host.ConsoleForm;
import javax.swing.JComponent;

public class SingleConfigurableEditor extends DialogWrapper {
  private final Configurable configurable;

  /**
   * dimensionKey and showApplyButton are ignored here; the platform keeps the dialog size and
   * shows Apply.
   */
  public SingleConfigurableEditor(Project project, Configurable configurable, String dimensionKey, boolean showApplyButton) {
    super(project);
    this.configurable = configurable;
    setTitle(configurable.getDisplayName());
  }

  public Configurable getConfigurable() { return configurable; }

  @Override protected JComponent createCenterPanel() { return configurable.createComponent(); }

  @Override public boolean showAndGet() {
    boolean applied = ConsoleForm.INSTANCE.editConfigurable(configurable, getTitle());
    close(applied ? OK_EXIT_CODE : CANCEL_EXIT_CODE);
    return applied;
  }
}
