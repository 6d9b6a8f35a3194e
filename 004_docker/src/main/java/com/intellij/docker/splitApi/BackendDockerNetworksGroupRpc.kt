package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.BackendDockerRuntimeRegistry
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import java.util.UUID

/** Back end of [DockerNetworksGroupRpc]: asks for a new network in the connection's Networks group. */
class BackendDockerNetworksGroupRpc : DockerNetworksGroupRpc {
  override suspend fun createNetwork(groupId: String, projectId: ProjectId) {
    // Does nothing for an unknown project or an id that is not a Networks group.
    val project = projectId.findProjectOrNull() ?: return
    (BackendDockerRuntimeRegistry.getInstance(project).getRuntime(UUID.fromString(groupId)) as? DockerGroupRuntime.NetworksGroup)
      ?.createNetwork()
  }
}
