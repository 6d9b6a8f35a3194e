package com.intellij.docker.action.compose

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.remoteServer.util.ServerRuntimeException

/**
 * An action on the selected compose services. [multipleSelection] says whether it runs on several selected services
 * at once or only on a single one; it is offered only while every selected service allows it ([isEnabled]).
 */
abstract class ComposeServiceActionBase(private val multipleSelection: Boolean) : DockerRuntimeAsyncAction() {
  /**
   * update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  abstract suspend fun doActionPerformed(serviceRuntime: ComposeServiceRuntime)

  /** A service of an application whose compose files are known and whose services are all found. */
  open fun isEnabled(serviceRuntime: ComposeServiceRuntime): Boolean = serviceRuntime.parent.isValidRuntime()

  override fun update(e: AnActionEvent) {
    val services = targets(e)
    e.presentation.isVisible = services.isNotEmpty()
    // Visible with any target; enabled only when every target allows the action.
    e.presentation.isEnabled = services.isNotEmpty() && services.all { isEnabled(it) }
  }

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    // Services are handled one after another. A ServerRuntimeException is shown and the loop goes
    // on; other exceptions end it.
    for (service in targets(e)) {
      try {
        doActionPerformed(service)
      }
      catch (ex: ServerRuntimeException) {
        ComposeApplicationRuntime.COMPOSE_NOTIFIER.showMessage(ex.message, MessageType.ERROR)
      }
    }
  }

  private fun targets(e: AnActionEvent): List<ComposeServiceRuntime> {
    val services = ServiceViewActionUtils.getTargets(e, ComposeServiceRuntime::class.java).toList()
    // A single-service action with several services selected gets no targets, so it is hidden.
    return if (multipleSelection || services.size == 1) services else emptyList()
  }
}
