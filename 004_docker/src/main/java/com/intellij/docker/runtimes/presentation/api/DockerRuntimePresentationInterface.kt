package com.intellij.docker.runtimes.presentation.api

import com.intellij.docker.DockerStatus
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import java.util.UUID

/** A node of the Services tree as both the backend runtime and its front-end twin show it. */
interface DockerRuntimePresentationInterface : UserDataHolder, Disposable {
  /**
   * Shared by a backend runtime and its front-end twin; RPC calls pass it as a string, and the
   * backend parses it back with UUID.fromString.
   */
  val uniqueId: UUID
  val status: DockerStatus
  fun getNodePresentation(state: ServiceViewItemState): PresentationData

  /** The header line above the node's detail tabs; nodes without details show none. */
  fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment = Scaffold.SimpleSegment.EMPTY

  /** Removes the node's unused engine objects; nodes with nothing to prune do nothing. */
  suspend fun prune() {}
}

/** A node with child nodes. */
interface DockerParentRuntimePresentationInterface : DockerRuntimePresentationInterface {
  val children: List<DockerRuntimePresentationInterface>
}

/** A group node of a connection (containers, images, volumes, networks, ...), its members as children. */
interface DockerGroupRuntimePresentationInterface : DockerParentRuntimePresentationInterface
