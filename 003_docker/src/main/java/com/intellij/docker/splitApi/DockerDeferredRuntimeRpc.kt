/*
 * Declares the RPC contract a client uses to follow and control a deferred Docker runtime:
 * getInstance resolves an implementation through RemoteApiProviderService, and every call names
 * the runtime by its string id plus a ProjectId.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor

import kotlinx.coroutines.flow.Flow

import org.jetbrains.annotations.ApiStatus

/**
 * Provides a deferred Docker runtime's job status and status as flows of Docker DTOs
 * (DockerJobStatusDto and DockerStatusDto).
 */
@ApiStatus.Internal
@Rpc
interface DockerDeferredRuntimeRpc : RemoteApi<Unit> {
  suspend fun getJobStatusFlow(runtimeId: String, projectId: ProjectId): Flow<DockerJobStatusDto>

  /**
   * Also needs the parent server's runtime id, which the job status flow does not take.
   */
  suspend fun getStatusFlow(runtimeId: String, parentServerRuntimeId: String, projectId: ProjectId): Flow<DockerStatusDto>

  suspend fun stop(runtimeId: String, projectId: ProjectId)

  companion object {
    suspend fun getInstance(): DockerDeferredRuntimeRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerDeferredRuntimeRpc>())
  }
}
