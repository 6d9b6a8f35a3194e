package com.intellij.docker.splitApi

import com.intellij.ide.vfs.VirtualFileId
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import org.jetbrains.annotations.ApiStatus

/**
 * The RPC API for detecting Docker Compose files.
 */
@Rpc
@ApiStatus.Internal
interface ComposeFileDetectorRpc : RemoteApi<Unit> {
  /**
   * Checks whether the given file is a Docker Compose file.
   */
  suspend fun isDockerComposeFile(projectId: ProjectId, virtualFileId: VirtualFileId): Boolean

  companion object {
    /**
     * This suspends because resolution goes through RemoteApiProviderService. The companion keeps
     * no instance, so every call resolves the API anew.
     */
    suspend fun getInstance(): ComposeFileDetectorRpc = RemoteApiProviderService.resolve(remoteApiDescriptor())
  }
}
