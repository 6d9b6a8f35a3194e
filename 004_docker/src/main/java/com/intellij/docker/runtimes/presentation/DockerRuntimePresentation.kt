package com.intellij.docker.runtimes.presentation

import com.intellij.docker.DockerStatus
import com.intellij.docker.UnknownDockerStatus
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

/**
 * The front-end twin of a backend runtime (split mode): a Services tree node known by the backend runtime's id, with
 * the children and status the backend last sent for it.
 */
abstract class DockerRuntimePresentation : UserDataHolderBase(), DockerRuntimePresentationInterface, Disposable {
  abstract val project: Project
  abstract val presentableName: String

  /**
   * Empty until children are set; the list is read-only, so it is replaced as a whole rather than
   * changed in place.
   */
  var children: List<DockerRuntimePresentationInterface> = emptyList()

  /**
   * Starts unknown; the node's description, icon and tooltip below all come from it.
   */
  override var status: DockerStatus = UnknownDockerStatus

  override fun getNodePresentation(state: ServiceViewItemState): PresentationData =
    PresentationData(presentableName, status.description?.get(), status.icon, null).also { it.tooltip = status.text.get() }

  override fun dispose() {}
}
