/*
 * Subclasses supply the visibility and enablement checks and the delete of one runtime. The
 * Services selection is read anew in both update and actionPerformed, so the runtimes deleted are
 * those selected at click time, not those seen at the last update.
 */
package com.intellij.docker.action

import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.ui.utils.DockerDeleteConfirmation
import com.intellij.docker.ui.utils.dockerErrorNotification
import com.intellij.docker.agent.util.safeCatching
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the selected runtimes after the user confirms, one after another; a failure is notified and the rest go on. */
abstract class DockerDeleteRuntimeActionBase : DockerRuntimeAsyncAction() {
  abstract fun isVisible(e: AnActionEvent, runtimes: List<DockerRuntimeBase>): Boolean
  abstract fun isEnabled(e: AnActionEvent, runtimes: List<DockerRuntimeBase>): Boolean
  abstract suspend fun performDelete(runtime: DockerRuntimeBase)

  override fun update(e: AnActionEvent) {
    val runtimes = ServiceViewActionUtils.getTargets(e, DockerRuntimeBase::class.java).toList()
    e.presentation.isVisible = isVisible(e, runtimes)
    // Enabled only when visible, so a hidden action is never left enabled, and isEnabled is not
    // called for hidden ones.
    e.presentation.isEnabled = e.presentation.isVisible && isEnabled(e, runtimes)
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val runtimes = ServiceViewActionUtils.getTargets(e, DockerRuntimeBase::class.java).toList()
    // Checked again because the selection or runtime states may have changed since the last
    // update; an empty selection asks nothing.
    if (runtimes.isEmpty() || !isEnabled(e, runtimes)) return
    // The confirmation dialog must run on the EDT; the deletes then continue in the launching
    // coroutine's context.
    if (!withContext(Dispatchers.EDT) { DockerDeleteConfirmation.getUserConfirmation(runtimes.size) }) return
    for (runtime in runtimes) {
      safeCatching { performDelete(runtime) }.onFailure { dockerErrorNotification(it, project) }
    }
  }
}
