// Stand-in for the IDE platform's executor (Run, Debug, ...): here only its id and name.
package com.intellij.execution;

public class Executor {
  private final String id;
  private final String actionName;

  public Executor(String id, String actionName) {
    this.id = id;
    this.actionName = actionName;
  }

  public String getId() { return id; }
  public String getActionName() { return actionName; }

  /** The plain Run executor, the one the console host runs configurations with. */
  public static final Executor RUN = new Executor("Run", "Run");
}
