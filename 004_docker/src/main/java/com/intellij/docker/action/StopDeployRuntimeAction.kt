/*
 * Reads the single Services target as a deferred runtime presentation, both to decide how the
 * button shows and to stop it.
 */
package com.intellij.docker.action

import com.intellij.docker.runtimes.presentation.DockerDeferredRuntimePresentationInterface
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/** Stops a deployment in progress (the deployment node's Stop button, id Docker.RemoteServers.StopDeploy). */
class StopDeployRuntimeAction : DockerRuntimeAsyncAction() {
  override fun update(e: AnActionEvent) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerDeferredRuntimePresentationInterface::class.java)
    e.presentation.isVisible = runtime != null
    // Visible on any deployment node but enabled only while it is active; comparing with true also
    // disables it when there is no target.
    e.presentation.isEnabled = runtime?.isActive == true
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    ServiceViewActionUtils.getTarget(e, DockerDeferredRuntimePresentationInterface::class.java)?.stop()
  }
}
