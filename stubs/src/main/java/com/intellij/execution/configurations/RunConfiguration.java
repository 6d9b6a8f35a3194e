// Stand-in for the IDE platform's run configuration: a named run profile of a project with its settings editor and
// its check before a run.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public interface RunConfiguration extends RunProfile, Cloneable {
  Project getProject();
  ConfigurationType getType();
  void setName(String name);
  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();
  default void checkConfiguration() throws RuntimeConfigurationException {}
}
