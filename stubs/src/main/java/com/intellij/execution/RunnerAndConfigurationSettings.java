// Stand-in for the IDE platform's stored run configuration (kept by RunManager), with its before-launch tasks of the
// "Run Another Configuration" kind (the only kind the host has).
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public class RunnerAndConfigurationSettings {
  private final RunConfiguration configuration;
  private final java.util.List<RunnerAndConfigurationSettings> beforeRunConfigurations = new java.util.concurrent.CopyOnWriteArrayList<>();

  public RunnerAndConfigurationSettings(RunConfiguration configuration) { this.configuration = configuration; }

  public RunConfiguration getConfiguration() { return configuration; }
  public java.util.List<RunnerAndConfigurationSettings> getBeforeRunConfigurations() { return beforeRunConfigurations; }
  public String getName() { return configuration.getName(); }
  public void setName(String name) { configuration.setName(name); }

  @Override public String toString() { return getName(); }
}
