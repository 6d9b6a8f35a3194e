package com.intellij.docker.splitApi

import kotlinx.serialization.Serializable

/** A Services tree node as the front-end builds its twin from: the runtime id and what the node shows. */
@Serializable
sealed interface DockerRuntimeDto {
  /**
   * The backend runtime's UUID as a string; backend calls parse it back with UUID.fromString.
   */
  val id: String
}

/**
 * These are subclasses of a sealed interface, so the wire format tells them apart by serial name,
 * which defaults to the class name. Renaming one changes the format both sides share.
 */
@Serializable data class ComposeApplicationRuntimeDto(override val id: String, val composeProjectName: String) : DockerRuntimeDto
@Serializable data class ComposeServiceRuntimeDto(override val id: String, val serviceName: String) : DockerRuntimeDto
/**
 * Has the same fields as the service DTO; only the type tells the front-end which twin to build.
 */
@Serializable data class ComposeServiceNonPhysicalRuntimeDto(override val id: String, val serviceName: String) : DockerRuntimeDto
@Serializable data class DockerVolumeRuntimeDto(override val id: String, val name: String) : DockerRuntimeDto
@Serializable data class DockerApplicationRuntimeDto(override val id: String, val name: String) : DockerRuntimeDto
/**
 * Sent along so the front-end knows whether the network can be deleted without asking the backend.
 */
@Serializable data class DockerNetworkRuntimeDto(override val id: String, val name: String, val isPredefined: Boolean) : DockerRuntimeDto
@Serializable data class DockerImageRuntimeDto(override val id: String, val name: String) : DockerRuntimeDto
@Serializable data class DockerDeferredRuntimeDto(override val id: String, val name: String) : DockerRuntimeDto
/**
 * Groups carry only their id; the type alone tells which group it is.
 */
@Serializable data class DevcontainersGroupDto(override val id: String) : DockerRuntimeDto
@Serializable data class ContainersGroupDto(override val id: String) : DockerRuntimeDto
@Serializable data class ImagesGroupDto(override val id: String) : DockerRuntimeDto
@Serializable data class NetworksGroupDto(override val id: String) : DockerRuntimeDto
@Serializable data class VolumesGroupDto(override val id: String) : DockerRuntimeDto

/** A connection node. */
@Serializable
data class DockerServerRuntimeDto(val id: String, val name: String)

/** Connections added, removed or changed (renamed, reconfigured). */
@Serializable
sealed interface DockerServerRuntimeEventDto {
  /**
   * Every event carries the whole node, removals included.
   */
  val runtime: DockerServerRuntimeDto

  @Serializable data class RuntimeAdded(override val runtime: DockerServerRuntimeDto) : DockerServerRuntimeEventDto
  @Serializable data class RuntimeRemoved(override val runtime: DockerServerRuntimeDto) : DockerServerRuntimeEventDto
  @Serializable data class RuntimeChanged(override val runtime: DockerServerRuntimeDto) : DockerServerRuntimeEventDto
}

/** What the front-end tree does with a node. */
@Serializable
enum class DockerNodeUpdateKind { EXPAND, SELECT }

/** Requests from the backend to the front-end tree. */
@Serializable
sealed interface DockerUiUpdateRequestDto {
  /** Shows a node anew (with a new presentation or status when given), then expands or selects it. */
  @Serializable
  data class UpdatePresentationById(
    val idOfNodeToUpdate: String,
    val runtime: DockerRuntimeDto?,
    val status: DockerStatusDto?,
    val kind: DockerNodeUpdateKind?,
  ) : DockerUiUpdateRequestDto

  /** The node's children are now these. */
  @Serializable
  data class UpdateChildren(val runtimeId: String, val children: List<DockerRuntimeDto>) : DockerUiUpdateRequestDto

  /** Expand or select the node. */
  @Serializable
  data class TreeOperation(val runtimeId: String, val operation: DockerNodeUpdateKind) : DockerUiUpdateRequestDto
}

/** The tree filter: which nodes are hidden. */
@Serializable
data class DockerTreeFilterState(
  val stoppedContainersHidden: Boolean,
  val untaggedImagesHidden: Boolean,
  val devcontainersNodeHidden: Boolean,
)
