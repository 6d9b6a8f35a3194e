/*
 * Declares the RPC interfaces through which the front-end Services tree reaches the backend:
 * connections, operations on nodes, status and tree-update streams, and the tree filter. Nodes and
 * connections are named by string ids, which the shown backends parse as runtime UUIDs, together
 * with a ProjectId. Each companion getInstance resolves the remote implementation through
 * RemoteApiProviderService. Changing state arrives as Flows that the front end collects, while
 * commands are single suspend calls.
 */
package com.intellij.docker.splitApi

import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

/** The connections of the Services tree: their events, connecting, disconnecting, editing and deleting. */
@ApiStatus.Internal
@Rpc
interface DockerServerRuntimeRpc : RemoteApi<Unit> {
  /**
   * A stream of connection added, removed and changed events, each carrying the connection's id
   * and name as a DockerServerRuntimeDto.
   */
  suspend fun getServerRuntimeFlow(projectId: ProjectId): Flow<DockerServerRuntimeEventDto>
  suspend fun getOrCreateConnection(projectId: ProjectId, serverId: String): Boolean
  suspend fun getDockerServerRuntimeDisposalStatusFlow(serverId: String, projectId: ProjectId): Flow<Boolean>
  suspend fun connectToKnownDockerServers(projectId: ProjectId)
  suspend fun connect(projectId: ProjectId, runtimeId: String)
  suspend fun disconnect(projectId: ProjectId, runtimeId: String)
  /**
   * Note that the parameter order here is projectId then runtimeId, the reverse of
   * DockerRuntimeRpc and DockerServiceViewUiUpdatesRpc.
   */
  suspend fun editConfiguration(projectId: ProjectId, runtimeId: String)
  suspend fun deleteConnection(projectId: ProjectId, runtimeId: String)

  companion object {
    suspend fun getInstance(): DockerServerRuntimeRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerServerRuntimeRpc>())
  }
}

/** Operations on any node. */
@ApiStatus.Internal
@Rpc
interface DockerRuntimeRpc : RemoteApi<Unit> {
  suspend fun prune(runtimeId: String, projectId: ProjectId)

  companion object {
    suspend fun getInstance(): DockerRuntimeRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerRuntimeRpc>())
  }
}

/** Node statuses, tree requests, the details pane of a node, and deleting nodes. */
@ApiStatus.Internal
@Rpc
interface DockerServiceViewUiUpdatesRpc : RemoteApi<Unit> {
  suspend fun getRuntimeStatusFlow(runtimeId: String, projectId: ProjectId): Flow<DockerStatusDto>
  /**
   * A single per-project stream of tree requests (presentation updates, new children, expand or
   * select). A node's requests are matched to it by the runtime id each request carries.
   */
  suspend fun getUiRequestsFlow(projectId: ProjectId): Flow<DockerUiUpdateRequestDto>
  /**
   * The return type is nullable, so callers must handle a node for which no transfer id comes
   * back.
   */
  suspend fun getDetailsPresentation(runtimeId: String, projectId: ProjectId): ComponentDirectTransferId?
  suspend fun disposeDetailsPresentation(runtimeId: String, projectId: ProjectId)
  /**
   * Takes a list of ids, so a selection of several nodes goes to the backend in one call.
   */
  suspend fun deleteRuntimes(runtimeIds: List<String>, projectId: ProjectId)

  companion object {
    suspend fun getInstance(): DockerServiceViewUiUpdatesRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerServiceViewUiUpdatesRpc>())
  }
}

/** The saved tree filter. */
@ApiStatus.Internal
@Rpc
interface DockerTreeFilterRpc : RemoteApi<Unit> {
  /**
   * Unlike the other members this is not a suspend function: the call returns the Flow at once,
   * and filter states arrive only while it is collected.
   */
  fun getTreeFilterState(): Flow<DockerTreeFilterState>
  /**
   * Each setter changes one flag of DockerTreeFilterState.
   */
  suspend fun setStoppedContainersHidden(value: Boolean)
  suspend fun setDevcontainersNodeHidden(value: Boolean)
  suspend fun setUntaggedImagesHidden(value: Boolean)

  companion object {
    suspend fun getInstance(): DockerTreeFilterRpc = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerTreeFilterRpc>())
  }
}
