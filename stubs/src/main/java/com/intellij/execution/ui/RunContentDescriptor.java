// Stand-in for the IDE platform's run tab content: the console, process and presentation of a run.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public class RunContentDescriptor implements Disposable {
  private final ExecutionConsole executionConsole;
  private final ProcessHandler processHandler;
  private final JComponent component;
  private final String displayName;
  private final Icon icon;
  private final AnAction[] restartActions;
  private RunnerLayoutUi runnerLayoutUi;

  public RunContentDescriptor(ExecutionConsole executionConsole, ProcessHandler processHandler, JComponent component,
                              String displayName, Icon icon, AnAction[] restartActions) {
    this.executionConsole = executionConsole;
    this.processHandler = processHandler;
    this.component = component;
    this.displayName = displayName;
    this.icon = icon;
    this.restartActions = restartActions == null ? AnAction.EMPTY_ARRAY : restartActions;
  }

  public RunContentDescriptor(ExecutionConsole executionConsole, ProcessHandler processHandler, JComponent component, String displayName) {
    this(executionConsole, processHandler, component, displayName, null, null);
  }

  public ExecutionConsole getExecutionConsole() { return executionConsole; }
  public ProcessHandler getProcessHandler() { return processHandler; }
  public JComponent getComponent() { return component; }
  public String getDisplayName() { return displayName; }
  public Icon getIcon() { return icon; }
  public AnAction[] getRestartActions() { return restartActions; }
  public RunnerLayoutUi getRunnerLayoutUi() { return runnerLayoutUi; }
  public void setRunnerLayoutUi(RunnerLayoutUi ui) { runnerLayoutUi = ui; }
  /** Hidden content gets no run tab. */
  public boolean isHiddenContent() { return false; }

  /**
   * This stub disposes nothing, and its constructor registers nothing with the Disposer, whereas
   * the platform's descriptor registers its console as a child and disposes it with the
   * descriptor.
   */
  @Override public void dispose() {}
}
