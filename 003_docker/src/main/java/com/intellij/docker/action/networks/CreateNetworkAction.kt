/*
 * Creates a Docker network from the networks group node that is selected in the services view. A
 * private helper fetches that group from the event for both update and actionPerformed, so the two
 * methods agree on the target. The creation itself runs as a suspending call.
 */
package com.intellij.docker.action.networks

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.presentation.DockerNetworksGroupRuntimePresentationInterface
import com.intellij.docker.ui.utils.getDockerActionRemoteBehaviour
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.Project

class CreateNetworkAction : DockerRuntimeAsyncAction(), ActionRemoteBehaviorSpecification {
  companion object {
    /**
     * Returns null when the event's target is not a networks group.
     */
    private fun getNetworksGroup(event: AnActionEvent): DockerNetworksGroupRuntimePresentationInterface? {
      return ServiceViewActionUtils.getTarget(event, DockerNetworksGroupRuntimePresentationInterface::class.java)
        as? DockerNetworksGroupRuntimePresentationInterface
    }
  }

  override fun getBehavior(): ActionRemoteBehavior = getDockerActionRemoteBehaviour()

  override fun update(e: AnActionEvent) {
    // Only visibility is set here, and enablement is left as it comes.
    e.presentation.isVisible = getNetworksGroup(e) != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val dngrpi = getNetworksGroup(e)
    // A null group makes this a no-op.
    dngrpi?.createNetwork()
  }
}
