// Stand-in for the IDE platform's remote-servers framework: one deployment to run, from a deploy run configuration.
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;

public interface DeploymentTask<D extends DeploymentConfiguration> {
  DeploymentSource getSource();
  D getConfiguration();
  Project getProject();
  ExecutionEnvironment getExecutionEnvironment();
  default boolean isDebugMode() { return false; }
}
