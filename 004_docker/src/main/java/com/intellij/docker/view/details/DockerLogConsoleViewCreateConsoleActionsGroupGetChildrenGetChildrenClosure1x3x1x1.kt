/*
 * A menu action that, when chosen, sets the log view's folding policy to the one it was built
 * with, replacing the current one.
 */
package com.intellij.docker.view.details

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Chooses [policy] for the sessions of [logView]. */
class DockerLogConsoleViewCreateConsoleActionsGroupGetChildrenGetChildrenClosure1x3x1x1 internal constructor(
  private val logView: DockerLogConsoleView,
  private val policy: DockerLogConsoleView.Companion.FoldingPolicy,
  label: String,
) : AnAction(label) {
  override fun actionPerformed(e: AnActionEvent) {
    // Only the property is assigned here; any further effect depends on the view's setter for
    // foldingPolicy.
    logView.foldingPolicy = policy
  }
}
