/*
 * Restarts all running services of the compose application selected in the services view. The
 * action is shown and enabled only when that target is a valid runtime with at least one service
 * running, and this check runs on a background thread.
 */
package com.intellij.docker.action.compose

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class ComposeRestartServicesAction : DockerRuntimeAsyncAction() {
  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    // Any other kind of target gives null, so nothing is restarted.
    val runtime = ServiceViewActionUtils.getTarget(e, ComposeApplicationRuntime::class.java) as? ComposeApplicationRuntime
    runtime?.restartAllRunningServices()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(
      ServiceViewActionUtils.getTarget(e, ComposeApplicationRuntime::class.java)
      ?.takeIf { it.isValidRuntime() }
      ?.run { this@run.isAnyServiceRunning() } == true)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
