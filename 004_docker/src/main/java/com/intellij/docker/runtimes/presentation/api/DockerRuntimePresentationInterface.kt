package com.intellij.docker.runtimes.presentation.api

import com.intellij.docker.DockerStatus
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import java.util.UUID

/** A node of the Services tree as both the backend runtime and its front-end twin show it. */
interface DockerRuntimePresentationInterface {
  val uniqueId: UUID
  val status: DockerStatus
  fun getNodePresentation(state: ServiceViewItemState): PresentationData

  /** Removes the node's unused engine objects; nodes with nothing to prune do nothing. */
  suspend fun prune() {}
}

/** A node with child nodes. */
interface DockerParentRuntimePresentationInterface : DockerRuntimePresentationInterface {
  val children: List<DockerRuntimePresentationInterface>
}

/** A group node of a connection (containers, images, volumes, networks, ...). */
interface DockerGroupRuntimePresentationInterface : DockerRuntimePresentationInterface
