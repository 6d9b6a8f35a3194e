/*
 * Action group shown and enabled only when the services-view selection resolves to a Docker
 * runtime. DumbAware keeps it available during indexing, and its update runs on a background
 * thread.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware

class ContainerActionsGroup : DefaultActionGroup(), DumbAware {

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val target = ServiceViewActionUtils.getTarget(e, DockerApplicationRuntime::class.java)
    // The is-check also rules out a null target.
    presentation.isEnabledAndVisible = target is DockerApplicationRuntime
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
