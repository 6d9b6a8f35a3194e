package com.intellij.docker.runtimes.presentation

import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerServerStatus
import com.intellij.docker.DockerStatus
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.splitApi.DockerServerRuntimeRpc
import com.intellij.docker.splitApi.DockerStatusDto
import com.intellij.openapi.project.Project
import com.intellij.platform.project.projectId
import java.util.UUID
import java.util.function.Supplier
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The front-end twin of a node the back end names only (containers, images, volumes, networks, compose services, groups). */
class NamedRuntimePresentation(override val uniqueId: UUID, override val project: Project, override val presentableName: String)
  : DockerRuntimePresentation(), DockerParentRuntimePresentationInterface

/** The front-end twin of a connection node: connecting, disconnecting, editing and deleting go to the back end. */
class DockerServerRuntimePresentation(
  override val uniqueId: UUID,
  override val project: Project,
  override var presentableName: String,
  private val scope: CoroutineScope,
) : DockerRuntimePresentation(), DockerServerRuntimePresentationInterface, DockerParentRuntimePresentationInterface {
  /**
   * Waits for the back end's answer; editing and deleting below are launched and return at once.
   */
  override suspend fun connect() = DockerServerRuntimeRpc.getInstance().connect(project.projectId(), uniqueId.toString())
  override suspend fun disconnect() = DockerServerRuntimeRpc.getInstance().disconnect(project.projectId(), uniqueId.toString())

  override fun editConfiguration() {
    scope.launch { DockerServerRuntimeRpc.getInstance().editConfiguration(project.projectId(), uniqueId.toString()) }
  }

  override fun deleteConnection() {
    scope.launch { DockerServerRuntimeRpc.getInstance().deleteConnection(project.projectId(), uniqueId.toString()) }
  }

  /** The back end answers no images group request; its tree requests (expand, select) come as UI updates. */
  override fun navigateToImages() {}
}

/** A status as the back end sent it; connection statuses become the connection states again, so [isConnected] holds. */
fun DockerStatusDto.toDockerStatus(): DockerStatus =
  listOf(DockerServerStatus.NotConnected, DockerServerStatus.Connecting, DockerServerStatus.Connected, DockerServerStatus.Disconnected)
    .firstOrNull { it.text.get() == text && description == null }
  ?: object : DockerStatus {
    override val icon: Icon get() = DockerIcons.Docker
    override val text: Supplier<String> = Supplier { this@toDockerStatus.text }
    override val description: Supplier<String>? = this@toDockerStatus.description?.let { d -> Supplier { d } }
  }

