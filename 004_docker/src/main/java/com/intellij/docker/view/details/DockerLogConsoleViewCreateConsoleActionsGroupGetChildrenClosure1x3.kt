/*
 * Popup action group that offers one child action for each log folding policy of a
 * DockerLogConsoleView. It is shown only while that view shows previous sessions.
 */
package com.intellij.docker.view.details

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup

class DockerLogConsoleViewCreateConsoleActionsGroupGetChildrenClosure1x3 internal constructor(private val logView: DockerLogConsoleView, groupName: String)
  : DefaultActionGroup(groupName, true) {
  override fun update(e: AnActionEvent) {
    // Enabled and visible together, and only while myShowPreviousSessions is set.
    e.presentation.isEnabledAndVisible = logView.myShowPreviousSessions
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    // Builds fresh child actions on each call, one per FoldingPolicy entry, each labelled with
    // that entry's label.
    return DockerLogConsoleView.Companion.FoldingPolicy.entries.map {
      DockerLogConsoleViewCreateConsoleActionsGroupGetChildrenGetChildrenClosure1x3x1x1(logView, it, it.label)
    }.toTypedArray()
  }
}
