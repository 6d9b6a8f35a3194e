/*
 * Serves the Docker registry API on the backend side. Registry roots come from
 * DockerRegistryManager, and namespace, repository and tag nodes are found through
 * DockerRegistryLookup and mapped to DTOs. User actions (refresh, add, edit, pull) are passed to
 * action utility objects along with the ProjectId. Event streams are taken from the registry and
 * server event collectors, and panel ids are built on the EDT.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.action.registry.AddDockerRegistryActionUtils
import com.intellij.docker.action.registry.DockerRegistryEditConfigurationActionUtils
import com.intellij.docker.action.registry.DockerRegistryPullActionUtils
import com.intellij.docker.action.registry.DockerRegistryRefreshActionUtils
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.application.EDT
import com.intellij.platform.project.ProjectId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

internal class DockerRegistryBackendApi : DockerRegistryApi {

  /**
   * Every call fires a registry-added event for each current root before it returns serverEvents.
   * A subscriber sees that snapshot only if the flow buffers or replays it, and a second call
   * fires the same roots again.
   */
  override suspend fun getDockerRegistryFlow(): Flow<DockerRegistryEventDto> {
    // The DTO list is built once, so roots added or removed while the events fire are not
    // included.
    val dtos = DockerRegistryManager.getInstance().registryRoots.map { it.toRegistryDto() }
    val collector = DockerRegistryEventCollector.getInstance()
    dtos.forEach { collector.fireRegistryAdded(it) }
    return DockerRegistryEventCollector.getInstance().serverEvents
  }

  override suspend fun getDockerNamespaces(id: String): List<DockerRegistryNamespaceDto> {
    val registryRoot = DockerRegistryLookup.findDockerRegistryRootById(id)
    // An unknown registry id or a null node list gives an empty list, not an error. The same holds
    // for the two lookups below.
    return registryRoot?.getNamespaceNodes()?.map { it.toNamespaceDto() } ?: emptyList()
  }

  override suspend fun getDockerRepositories(id: String, namespaceId: String): List<DockerRegistryRepositoryDto> {
    val namespaceNode = DockerRegistryLookup.findDockerNamespaceNodeByIds(id, namespaceId)
    return namespaceNode?.getRepositoryNodes()?.map { it.toRepositoryDto() } ?: emptyList()
  }

  override suspend fun getDockerTags(id: String, namespaceId: String, repoId: String): List<DockerRegistryTagDto> {
    val repositoryNode = DockerRegistryLookup.findDockerRepositoryNodeByIds(id, namespaceId, repoId)
    return repositoryNode?.getTagNodes()?.map { it.toTagDto() } ?: emptyList()
  }

  override suspend fun removeRegistry(id: String) {
    DockerRegistryManager.getInstance().removeRegistryById(id)
  }

  override suspend fun removeRegistries(ids: List<String>) {
    val registryManager = DockerRegistryManager.getInstance()
    // Removes the registries one at a time in list order; a duplicate id just calls
    // removeRegistryById again.
    ids.forEach { registryManager.removeRegistryById(it) }
  }

  override suspend fun refreshRegistry(id: String, projectId: ProjectId) {
    DockerRegistryRefreshActionUtils.executeDockerRegistryRefreshAction(id, projectId)
  }

  override suspend fun addRegistry(projectId: ProjectId) {
    AddDockerRegistryActionUtils.executeAddDockerRegistryAction(projectId)
  }

  override suspend fun editRegistry(projectId: ProjectId, registryId: String) {
    DockerRegistryEditConfigurationActionUtils.executeEditDockerRegistryAction(projectId, registryId)
  }

  override suspend fun getDockerServerCountFlow(): Flow<Int> = DockerServerEventCollector.getInstance().dockerServerCount

  override suspend fun pullActionPerformed(projectId: ProjectId, nodeId: String, registryId: String) {
    DockerRegistryPullActionUtils.executeDockerRegistryPullAction(projectId, nodeId, registryId)
  }

  override suspend fun getTagNodePanelId(registryId: String, tagId: String): ComponentDirectTransferId? {
    // A missing tag returns null at once, without switching to the EDT.
    val tagNode = DockerRegistryLookup.findTagNodeById(registryId, tagId) ?: return null
    return withContext(Dispatchers.EDT, DockerRegistryBackendApiGetTagNodePanelIdComponentIdClosure(tagNode))
  }

  override suspend fun getRepositoryNodePanelId(registryId: String, repoId: String): ComponentDirectTransferId? {
    val repositoryNode = DockerRegistryLookup.findRepositoryNodeById(registryId, repoId) ?: return null
    // Only createContentBinding runs on the EDT; the lookup above runs on the caller's dispatcher.
    return withContext(Dispatchers.EDT) {
      repositoryNode.createContentBinding()
    }
  }
}
