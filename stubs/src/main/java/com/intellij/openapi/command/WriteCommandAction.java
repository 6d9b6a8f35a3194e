// Stand-in for the IDE platform's WriteCommandAction: runs the code as one undoable write command (here, directly).
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

public final class WriteCommandAction {
  private WriteCommandAction() {}

  public static Builder writeCommandAction(Project project) { return new Builder(); }

  public static final class Builder {
    /**
     * Runs directly, with no write lock or undo command, unlike the platform.
     */
    public <R, E extends Throwable> R compute(ThrowableComputable<R, E> action) throws E { return action.compute(); }
  }
}
