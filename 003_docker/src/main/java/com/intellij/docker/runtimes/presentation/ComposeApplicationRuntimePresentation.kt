/*
 * Shows a compose application as a parent node in the Docker service view, named after its compose
 * project. Its services are the children of the compose-service type, and drawing the node is
 * handed to a compose delegate. Starting all services is sent as a remote call keyed by this
 * runtime's id as text and the project's id.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.runtimes.ComposePresentableDelegate
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.splitApi.ComposeApplicationRuntimeRpc
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId

import java.util.UUID

internal class ComposeApplicationRuntimePresentation(override val uniqueId: UUID,
                                                     val composeProjectName: String,
                                                     override val project: Project)
  : DockerRuntimePresentation(), DockerParentRuntimePresentationInterface, ComposeApplicationRuntimePresentationInterface {

  override val presentableName: String
    get() = "Docker-compose: $composeProjectName"

  override val serviceRuntimes: List<ComposeServiceRuntimePresentationInterface>
    get() = children.filterIsInstance<ComposeServiceRuntimePresentationInterface>()

  override fun getNodePresentation(state: ServiceViewItemState): PresentationData {
    return ComposePresentableDelegate(this).getNodePresentation(state)
  }

  override suspend fun startAllServices() {
    ComposeApplicationRuntimeRpc.getInstance().startAllServices(uniqueId.toString(), project.projectId())
  }
}
