// Stand-in for the IDE platform's stored run configuration (kept by RunManager).
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public class RunnerAndConfigurationSettings {
  private final RunConfiguration configuration;

  public RunnerAndConfigurationSettings(RunConfiguration configuration) { this.configuration = configuration; }

  public RunConfiguration getConfiguration() { return configuration; }
  public String getName() { return configuration.getName(); }
  public void setName(String name) { configuration.setName(name); }

  @Override public String toString() { return getName(); }
}
