package com.intellij.docker.splitApi.registry

import com.intellij.platform.project.ProjectId
import kotlinx.serialization.Serializable

/** A configured registry as the front-end shows it in the Services tree. */
@Serializable
data class DockerRegistryDto(val id: String, val name: String?, val address: String?, val username: String?)

/**
 * The id is what the next browse call takes back. The name is the text the front-end shows.
 */
@Serializable
data class DockerRegistryNamespaceDto(val id: String, val name: String)

@Serializable
data class DockerRegistryRepositoryDto(val id: String, val name: String)

@Serializable
data class DockerRegistryTagDto(val id: String, val name: String)

/** What changed in the registries: one added, removed or refreshed (it gets a new id), or a tag pushed to one. */
@Serializable
sealed interface DockerRegistryEventDto {
  @Serializable
  data class RegistryAdded(val registry: DockerRegistryDto) : DockerRegistryEventDto

  @Serializable
  data class RegistryRemoved(val registry: DockerRegistryDto) : DockerRegistryEventDto

  @Serializable
  data class RegistryRefreshed(val staleId: String, val freshRegistry: DockerRegistryDto, val projectId: ProjectId) : DockerRegistryEventDto

  @Serializable
  data class TagPushed(val staleId: String, val freshRegistry: DockerRegistryDto) : DockerRegistryEventDto
}
