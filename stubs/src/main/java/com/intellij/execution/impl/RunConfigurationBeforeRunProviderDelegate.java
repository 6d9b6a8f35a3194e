// Stand-in for the IDE platform's hook into the "Run Another Configuration" before-launch task: each registered
// delegate sees the environment of the other configuration before that configuration is run as the task.
package com.intellij.execution.impl;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface RunConfigurationBeforeRunProviderDelegate {
  ExtensionPointName<RunConfigurationBeforeRunProviderDelegate> EP_NAME =
    ExtensionPointName.create("com.intellij.runConfigurationBeforeRunProviderDelegate");

  void beforeRun(ExecutionEnvironment environment);
}
