// Stand-in for the IDE platform's program runner: runs an environment; runners come from the
// com.intellij.programRunner extension point.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface ProgramRunner<Settings extends RunnerSettings> {
  ExtensionPointName<ProgramRunner<?>> PROGRAM_RUNNER_EP = ExtensionPointName.create("com.intellij.programRunner");

  String getRunnerId();
  boolean canRun(String executorId, RunProfile profile);
  void execute(ExecutionEnvironment environment) throws ExecutionException;

  static ProgramRunner<?> findRunnerById(String id) {
    return PROGRAM_RUNNER_EP.findFirstSafe(runner -> runner.getRunnerId().equals(id));
  }

  static ProgramRunner<?> getRunner(String executorId, RunProfile profile) {
    return PROGRAM_RUNNER_EP.findFirstSafe(runner -> runner.canRun(executorId, profile));
  }
}
