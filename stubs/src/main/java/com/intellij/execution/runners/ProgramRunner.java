// Stand-in for the IDE platform's program runner: runs an environment; runners come from the
// com.intellij.programRunner extension point.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface ProgramRunner<Settings extends RunnerSettings> {
  ExtensionPointName<ProgramRunner<?>> PROGRAM_RUNNER_EP = ExtensionPointName.create("com.intellij.programRunner");

  interface Callback {
    void processStarted(com.intellij.execution.ui.RunContentDescriptor descriptor);
  }

  String getRunnerId();
  boolean canRun(String executorId, RunProfile profile);
  void execute(ExecutionEnvironment environment) throws ExecutionException;

  /** The host's own runners, after the plug-ins' ones. */
  java.util.List<ProgramRunner<?>> HOST_RUNNERS = java.util.List.of(new com.intellij.remoteServer.impl.runtime.DeployToServerRunner());

  /**
   * Unlike the platform, which finds runners only through the extension point, this stub appends
   * the host's own runners after the extension runners, so a plug-in runner that can run the same
   * profile or shares the id is picked first.
   */
  private static java.util.List<ProgramRunner<?>> all() {
    java.util.List<ProgramRunner<?>> runners = new java.util.ArrayList<>(PROGRAM_RUNNER_EP.getExtensionList());
    runners.addAll(HOST_RUNNERS);
    return runners;
  }

  static ProgramRunner<?> findRunnerById(String id) {
    return all().stream().filter(runner -> runner.getRunnerId().equals(id)).findFirst().orElse(null);
  }

  static ProgramRunner<?> getRunner(String executorId, RunProfile profile) {
    return all().stream().filter(runner -> runner.canRun(executorId, profile)).findFirst().orElse(null);
  }
}
