/*
 * Declares a one-method RPC contract for a Docker networks group: a caller resolves it with
 * getInstance, then requests network creation for a group id within a project.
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
interface DockerNetworksGroupRpc : RemoteApi<Unit> {
  suspend fun createNetwork(groupId: String, projectId: ProjectId)

  companion object {
    suspend fun getInstance(): DockerNetworksGroupRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerNetworksGroupRpc>())
  }
}
