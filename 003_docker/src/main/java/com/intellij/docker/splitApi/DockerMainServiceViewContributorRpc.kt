/*
 * Declares an RPC contract for the Docker service view: getInstance resolves an implementation
 * through RemoteApiProviderService, after which callers can ask it to connect to known Docker
 * servers for a project.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Rpc
interface DockerMainServiceViewContributorRpc : RemoteApi<Unit> {
  suspend fun connectToKnownDockerServers(projectId: ProjectId)
  /**
   * Takes no project id, unlike connectToKnownDockerServers.
   */
  suspend fun addDefaultServerAfterServiceViewOpeningIfNeeded()

  companion object {
    suspend fun getInstance(): DockerMainServiceViewContributorRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerMainServiceViewContributorRpc>())
  }
}
