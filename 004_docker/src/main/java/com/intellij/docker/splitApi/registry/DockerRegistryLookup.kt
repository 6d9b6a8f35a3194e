/*
 * Resolves ids back to live registry tree nodes. Every lookup starts from the root that
 * DockerRegistryManager finds by id, then walks namespaces, repositories and tags. Only the
 * children each node exposes through its IfInitialized lists are searched, and a miss at any level
 * yields null.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.view.registry.node.DockerNamespaceNode
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object DockerRegistryLookup {
  fun findDockerRegistryRootById(id: String): DockerRegistryRoot? = DockerRegistryManager.getInstance().findRegistryRootById(id)

  /**
   * Matches on the namespace's own id, unlike the ById functions below, which match nodeId.
   */
  fun findDockerNamespaceNodeByIds(rootId: String, namespaceId: String): DockerNamespaceNode? {
    return findDockerRegistryRootById(rootId)?.namespaceNodesIfInitialized?.find { it.namespace.id == namespaceId }
  }

  fun findDockerRepositoryNodeByIds(rootId: String, namespaceId: String, repoId: String): DockerRepositoryNode? {
    return findDockerNamespaceNodeByIds(rootId, namespaceId)?.repositoryNodesIfInitialized?.find { it.repository.id == repoId }
  }

  /**
   * Searches every repository of every listed namespace and returns the first whose nodeId
   * matches, so the caller does not need to know the namespace.
   */
  fun findRepositoryNodeById(registryRoot: DockerRegistryRoot, selectedNodeId: String): DockerRepositoryNode? {
    return registryRoot
             .namespaceNodesIfInitialized
             .flatMap { it.repositoryNodesIfInitialized }
             .find { it.nodeId == selectedNodeId }
  }

  fun findRepositoryNodeById(registryId: String, selectedNodeId: String): DockerRepositoryNode? {
    val registryRoot = findDockerRegistryRootById(registryId)
    return registryRoot?.let { findRepositoryNodeById(it, selectedNodeId) }
  }

  /**
   * Flattens all three levels, so the cost grows with the total number of listed tags in the
   * registry.
   */
  fun findTagNodeById(registryRoot: DockerRegistryRoot, selectedNodeId: String): DockerRegistryTagNode? {
    return registryRoot.namespaceNodesIfInitialized
      .flatMap { it.repositoryNodesIfInitialized }
      .flatMap { it.tagNodesIfInitialized }
      .find { it.nodeId == selectedNodeId }
  }

  fun findTagNodeById(registryId: String, tagId: String): DockerRegistryTagNode? {
    val registryRoot = findDockerRegistryRootById(registryId)
    return registryRoot?.let { findTagNodeById(it, tagId) }
  }
}
