// Stand-in for the IDE platform's execution environment: what is run (a run profile, maybe from stored settings),
// with which executor and runner, in which project; it carries user data from the before-run steps to the run.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public class ExecutionEnvironment extends UserDataHolderBase {
  private final Executor executor;
  private final ProgramRunner<?> runner;
  private final RunnerAndConfigurationSettings settings;
  private final RunProfile runProfile;
  private final Project project;
  private ProgramRunner.Callback callback;

  public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunnerAndConfigurationSettings settings, Project project) {
    this(executor, runner, settings, settings.getConfiguration(), project);
  }

  public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunnerAndConfigurationSettings settings,
                              RunProfile runProfile, Project project) {
    this.executor = executor;
    this.runner = runner;
    this.settings = settings;
    this.runProfile = runProfile;
    this.project = project;
  }

  public Executor getExecutor() { return executor; }
  public ProgramRunner<?> getRunner() { return runner; }
  public RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() { return settings; }
  public RunProfile getRunProfile() { return runProfile; }
  public Project getProject() { return project; }
  /** Told the run's content once its process is about to start (a before-launch task waits for that process). */
  public ProgramRunner.Callback getCallback() { return callback; }
  public void setCallback(ProgramRunner.Callback callback) { this.callback = callback; }

  public RunProfileState getState() throws ExecutionException { return runProfile.getState(executor, this); }
}
