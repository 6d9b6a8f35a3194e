/*
 * Runs down on the Compose application runtime selected in the services view. actionPerformed
 * checks validity again before calling down, because the selection can change after update ran.
 */
package com.intellij.docker.action.compose

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class ComposeAllDownAction : DockerRuntimeAsyncAction() {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val runtime = ServiceViewActionUtils.getTarget(e, ComposeApplicationRuntime::class.java)
    if (runtime != null && runtime.isValidRuntime()) {
      runtime.down()
    }
  }

  override fun update(e: AnActionEvent) {
    val runtime = ServiceViewActionUtils.getTarget(e, ComposeApplicationRuntime::class.java)
    // Hidden and disabled when there is no target, the runtime is invalid, or no service has any
    // container.
    e.presentation.setEnabledAndVisible(!(runtime == null || !runtime.isValidRuntime() || runtime.isAllServicesWithoutContainers()))
  }
}
