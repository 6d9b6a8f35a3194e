// Stand-in for the IDE platform's DefaultRunExecutor: the plain Run executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;

public final class DefaultRunExecutor {
  private DefaultRunExecutor() {}

  public static Executor getRunExecutorInstance() { return Executor.RUN; }
}
