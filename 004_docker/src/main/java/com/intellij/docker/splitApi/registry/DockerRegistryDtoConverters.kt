/*
 * Turns registry tree nodes into plain DTOs that carry only ids and names, plus connection
 * settings for a registry, so consumers get data objects rather than the live nodes.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.view.registry.node.DockerNamespaceNode
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.docker.view.registry.node.DockerRepositoryNode

/**
 * The id comes from the registry held by the root's context, while name, address and username come
 * from the root's own configuration.
 */
internal fun DockerRegistryRoot.toRegistryDto(): DockerRegistryDto = dockerRegistryRootContext.registry.let {
  DockerRegistryDto(
    id = it.id,
    name = this.configuration.name,
    address = this.configuration.address,
    username = this.configuration.username,
  )
}

internal fun DockerNamespaceNode.toNamespaceDto(): DockerRegistryNamespaceDto = namespace.let {
  DockerRegistryNamespaceDto(id = it.id, name = it.name)
}

internal fun DockerRepositoryNode.toRepositoryDto(): DockerRegistryRepositoryDto = DockerRegistryRepositoryDto(
  id = repository.id,
  name = repository.name,
)

internal fun DockerRegistryTagNode.toTagDto(): DockerRegistryTagDto = DockerRegistryTagDto(
  id = tag.id,
  name = tag.name,
)
