/*
 * Connects a Docker server runtime that is selected in the services view. update reads the target
 * from the event and shows the action only for a runtime that is not yet connected.
 * actionPerformed reads the same target again and calls connect as a suspending call.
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

class DockerConnectAction : DockerRuntimeAsyncAction(), ActionRemoteBehaviorSpecification {
  override fun getBehavior(): ActionRemoteBehavior = getDockerActionRemoteBehaviour()

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val dsrpi = ServiceViewActionUtils.getTarget(e, DockerServerRuntimePresentationInterface::class.java)
      as? DockerServerRuntimePresentationInterface
    dsrpi?.connect()
  }

  override fun update(e: AnActionEvent) {
    val dsrpi = ServiceViewActionUtils.getTarget(e, DockerServerRuntimePresentationInterface::class.java)
      as? DockerServerRuntimePresentationInterface
    // A missing target and an already connected runtime both hide and disable the action.
    e.presentation.isEnabledAndVisible = dsrpi != null && !dsrpi.isConnected
  }

  /**
   * update is run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
