// Stand-in for the IDE platform's run profile: something that can be run, giving the state that executes it.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import javax.swing.Icon;

public interface RunProfile {
  RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;
  String getName();
  /**
   * Null by default here; the platform leaves getIcon to each profile.
   */
  default Icon getIcon() { return null; }
}
