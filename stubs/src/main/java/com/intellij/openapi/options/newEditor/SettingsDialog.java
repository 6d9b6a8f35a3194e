// Stand-in for the IDE platform's dialog of one settings page: answered on the console as a form (host.ConsoleForm);
// true when the page was applied.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import host.ConsoleForm;
import javax.swing.JComponent;

public class SettingsDialog extends DialogWrapper {
  private final Configurable configurable;

  /**
   * key, showApplyButton and showResetButton are ignored here.
   */
  public SettingsDialog(Project project, String key, Configurable configurable, boolean showApplyButton, boolean showResetButton) {
    super(project);
    this.configurable = configurable;
    setTitle(configurable.getDisplayName());
  }

  @Override protected JComponent createCenterPanel() { return configurable.createComponent(); }

  @Override public boolean showAndGet() {
    boolean applied = ConsoleForm.INSTANCE.editConfigurable(configurable, getTitle());
    close(applied ? OK_EXIT_CODE : CANCEL_EXIT_CODE);
    return applied;
  }
}
