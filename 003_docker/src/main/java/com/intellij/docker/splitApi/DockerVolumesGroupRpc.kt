/*
 * Defines a remote interface for creating a volume in a given group and project; the companion
 * resolves a client for it through the platform's remote API provider service.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.annotations.ApiStatus

@Rpc
@ApiStatus.Internal
interface DockerVolumesGroupRpc : RemoteApi<Unit> {
  /**
   * Returns Unit, so the caller gets no result describing the created volume.
   */
  suspend fun createVolume(groupId: String, projectId: ProjectId)

  companion object {
    suspend fun getInstance(): DockerVolumesGroupRpc {
      return RemoteApiProviderService.resolve(remoteApiDescriptor<DockerVolumesGroupRpc>())
    }
  }
}
