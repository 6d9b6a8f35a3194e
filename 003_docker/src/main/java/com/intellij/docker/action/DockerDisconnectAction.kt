/*
 * Services view action that disconnects the selected Docker connection node. update runs on a
 * background thread and shows the action only when the selection resolves to a connection
 * presentation that reports itself connected. actionPerformed resolves the same target again and
 * hands it to disconnectRuntime.
 */
package com.intellij.docker.action

import com.intellij.docker.runtimes.presentation.DockerServerRuntimePresentationInterface
import com.intellij.docker.ui.utils.getDockerActionRemoteBehaviour
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.Project

/** Disconnects the selected connection node; shown only while it is connected. */
class DockerDisconnectAction : DockerRuntimeAsyncAction(), ActionRemoteBehaviorSpecification {
  override fun getBehavior(): ActionRemoteBehavior = getDockerActionRemoteBehaviour()

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    disconnectRuntime(ServiceViewActionUtils.getTarget(e, DockerServerRuntimePresentationInterface::class.java))
  }

  override fun update(e: AnActionEvent) {
    val runtime = ServiceViewActionUtils.getTarget(e, DockerServerRuntimePresentationInterface::class.java)
    // A null target or a runtime that is not connected both hide and disable the action.
    e.presentation.isEnabledAndVisible = runtime != null && runtime.isConnected
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
