/*
 * Declares the RPC interface through which the front-end reads and changes Docker registries. Two
 * calls return flows: registry events and the Docker server count. The lookups walk from a
 * registry down through namespaces and repositories to tags by their ids. The other calls run
 * registry actions on the back-end for a project, and callers get the proxy from getInstance.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.flow.Flow

/** The registries part of the Services tree between front-end and back-end: browse, add, edit, remove, refresh, pull. */
@Rpc
interface DockerRegistryApi : RemoteApi<Unit> {
  /**
   * A RegistryRefreshed or TagPushed event carries the stale id, which the receiver replaces with
   * the fresh registry.
   */
  suspend fun getDockerRegistryFlow(): Flow<DockerRegistryEventDto>
  suspend fun getDockerNamespaces(id: String): List<DockerRegistryNamespaceDto>
  suspend fun getDockerRepositories(id: String, namespaceId: String): List<DockerRegistryRepositoryDto>
  /**
   * Each level takes the ids of every level above it: registry, then namespace, then repository.
   */
  suspend fun getDockerTags(id: String, namespaceId: String, repoId: String): List<DockerRegistryTagDto>
  suspend fun removeRegistry(id: String)
  suspend fun removeRegistries(ids: List<String>)
  suspend fun refreshRegistry(id: String, projectId: ProjectId)
  suspend fun addRegistry(projectId: ProjectId)
  suspend fun editRegistry(projectId: ProjectId, registryId: String)
  suspend fun getDockerServerCountFlow(): Flow<Int>
  suspend fun pullActionPerformed(projectId: ProjectId, nodeId: String, registryId: String)
  /**
   * The returned id lets the front-end show the back-end's panel for the node; the result may be
   * null.
   */
  suspend fun getTagNodePanelId(registryId: String, tagId: String): ComponentDirectTransferId?
  suspend fun getRepositoryNodePanelId(registryId: String, repoId: String): ComponentDirectTransferId?

  companion object {
    // Resolving suspends, so call this from a coroutine.
    suspend fun getInstance(): DockerRegistryApi = RemoteApiProviderService.resolve(remoteApiDescriptor<DockerRegistryApi>())
  }
}
