package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.annotations.ApiStatus

/**
 * The RPC API for compose application runtimes.
 */
@Rpc
@ApiStatus.Internal
interface ComposeApplicationRuntimeRpc : RemoteApi<Unit> {
  /**
   * Start all services of a compose application runtime.
   * @param runtimeId The id of the runtime.
   * @param projectId The id of the project where the runtime is in.
   */
  suspend fun startAllServices(runtimeId: String, projectId: ProjectId)

  companion object {
    // Resolves the remote API through RemoteApiProviderService on every call; nothing is cached
    // here, so callers need a coroutine each time.
    suspend fun getInstance(): ComposeApplicationRuntimeRpc = RemoteApiProviderService.resolve(remoteApiDescriptor())
  }
}
