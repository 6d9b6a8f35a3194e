/*
 * Presents a project's Docker networks group, naming it from the resource bundle and handing
 * network creation to DockerNetworksGroupRpc.
 */
package com.intellij.docker.runtimes.presentation

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.splitApi.DockerNetworksGroupRpc
import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import java.util.UUID

class NetworksGroupRuntimePresentation(override val uniqueId: UUID, override val project: Project) : DockerRuntimePresentation(),
                                                                                                     DockerNetworksGroupRuntimePresentationInterface {
  override val presentableName: String
    get() = DockerBundle.message("DockerGroupRuntime.NetworksGroup.groupName")

  /**
   * The UUID travels as a string with the project id, and the result is whatever the RPC call
   * returns.
   */
  override suspend fun createNetwork() = DockerNetworksGroupRpc.getInstance().createNetwork(uniqueId.toString(), project.projectId())
}
