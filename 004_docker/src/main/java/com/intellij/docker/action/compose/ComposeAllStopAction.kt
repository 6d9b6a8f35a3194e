/*
 * Stops every service of the Compose application runtime selected in the services view. update
 * shows the action for any valid runtime, but enables it only while at least one service is
 * running. actionPerformed checks validity again before stopping.
 */
package com.intellij.docker.action.compose

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.remoteServer.util.ServerRuntimeException

class ComposeAllStopAction : DockerRuntimeAsyncAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val runtime = ServiceViewActionUtils.getTarget(e, ComposeApplicationRuntime::class.java)
    if (runtime != null && runtime.isValidRuntime()) {
      try {
        runtime.stopAllServices()
      }
      catch (ex: ServerRuntimeException) {
        LOG.debug(ex)
        ComposeApplicationRuntime.COMPOSE_NOTIFIER.showMessage(ex.message, MessageType.ERROR)
      }
    }
  }

  override fun update(e: AnActionEvent) {
    val runtime = ServiceViewActionUtils.getTarget(e, ComposeApplicationRuntime::class.java)
    if (runtime != null) {
      e.presentation.isVisible = runtime.isValidRuntime()
      e.presentation.isEnabled = runtime.isValidRuntime() && runtime.isAnyServiceRunning()
    }
    else {
      e.presentation.setEnabledAndVisible(false)
    }
  }

  companion object {
    private val LOG = Logger.getInstance(ComposeAllStopAction::class.java)
  }
}
