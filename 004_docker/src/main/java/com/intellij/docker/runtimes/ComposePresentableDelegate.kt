package com.intellij.docker.runtimes

import com.intellij.docker.DockerComposeStatus
import com.intellij.docker.runtimes.presentation.DockerRuntimePresentation
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData

/**
 * The tree node of a compose project or service, on the backend and in the front-end alike: its name, the status icon
 * and text, and the status details (the running count, a suffix) after the name.
 */
class ComposePresentableDelegate(private val node: DockerRuntimePresentationInterface) {
  fun getNodePresentation(@Suppress("UNUSED_PARAMETER") state: ServiceViewItemState): PresentationData {
    val status = node.status
    // Any other node kind is named by its unique id.
    val name = when (node) {
      is DockerRuntime -> node.presentableName
      is DockerRuntimePresentation -> node.presentableName
      else -> node.uniqueId.toString()
    }
    return PresentationData().also {
      it.icon = status.icon
      it.presentableText = name
      // The tooltip shows the status text, since the icon alone does not spell it out.
      it.tooltip = status.text.get()
      // Only the parts present are joined: a description "a" and a suffix "b" give "a, b".
      val details = listOfNotNull(status.description?.get(), (status as? DockerComposeStatus)?.suffix?.get())
      // With neither part present, the location string is left unset rather than set to an empty
      // one.
      if (details.isNotEmpty()) it.locationString = details.joinToString(", ")
    }
  }
}
