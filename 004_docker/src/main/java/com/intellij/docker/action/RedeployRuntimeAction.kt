/*
 * Restarts the deferred runtime behind a Docker runtime selected in the services view. update
 * hides the action when there is no DockerRuntime target. Otherwise it enables the action only
 * when a deferred runtime exists and is not active. The label becomes Redeploy after a failure, or
 * Recreate Container for container runtimes. actionPerformed suspends while restarting the
 * deferred runtime and does nothing when the target or the deferred runtime is missing.
 */
package com.intellij.docker.action

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerRuntime.Companion.getDeferredRuntime
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class RedeployRuntimeAction : DockerRuntimeAsyncAction() {
  override fun update(e: AnActionEvent) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerRuntime::class.java) as DockerRuntime?
    if (runtime == null) {
      e.presentation.isVisible = false
      return
    }
    val deferredRuntime = runtime.getDeferredRuntime()
    if (deferredRuntime != null) {
      // The failure check comes first, so a failed container runtime shows Redeploy rather than
      // Recreate Container.
      if (deferredRuntime.isFailed) {
        e.presentation.text = DockerBundle.message("action.Docker.RemoteServers.Redeploy.text")
      }
      else if (runtime is DockerContainerRuntime) {
        e.presentation.text = DockerBundle.message("action.Docker.RemoteServers.RecreateContainer.text")
        e.presentation.description = DockerBundle.message("action.Docker.RemoteServers.RecreateContainer.description")
      }
    }
    e.presentation.setEnabledAndVisible(deferredRuntime != null && !deferredRuntime.isActive)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerRuntime::class.java) as DockerRuntime? ?: return
    val deferredRuntime = runtime.getDeferredRuntime()
    if (deferredRuntime != null) {
      deferredRuntime.restart()
    }
  }
}
