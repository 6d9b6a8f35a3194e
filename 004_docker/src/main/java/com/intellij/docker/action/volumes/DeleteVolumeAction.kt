/*
 * Deletes Docker volumes picked in the services view. The action shows only when every selected
 * runtime is a volume. When invoked, it gathers the selected volume runtimes and passes them
 * together to a volumes delete performer. performDelete removes one volume and suspends until the
 * IO work completes.
 */
package com.intellij.docker.action.volumes

import com.intellij.docker.action.DockerDeleteRuntimeActionBase
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.deletePerformer.DockerDeleteVolumesPerformer
import com.intellij.docker.utils.awaitOnIO
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

class DeleteVolumeAction : DockerDeleteRuntimeActionBase() {
  override fun isVisible(e: AnActionEvent, runtimes: List<DockerRuntimeBase>): Boolean {
    // A selection that is empty or contains any non-volume runtime hides the action.
    if (runtimes.isNotEmpty() && runtimes.all { it is DockerVolumeRuntime }) {
      return true
    }

    return false
  }

  override fun isEnabled(e: AnActionEvent, runtimes: List<DockerRuntimeBase>): Boolean {
    // Unlike isVisible, an empty list gives true here, because all on an empty list is true.
    return runtimes.all { it is DockerVolumeRuntime }
  }

  override suspend fun performDelete(runtime: DockerRuntimeBase) {
    // The cast throws ClassCastException for a non-volume runtime, so only volumes may be passed
    // in.
    val volume = runtime as DockerVolumeRuntime
    volume.deleteVolume().awaitOnIO()
  }

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val targets = ServiceViewActionUtils.getTargets(e, DockerRuntimePresentationInterface::class.java)

    val runtimes: List<DockerVolumeRuntime> = targets
      .filterIsInstance<DockerVolumeRuntime>()

    if (runtimes.isNotEmpty()) {
      val deletePerformer = DockerDeleteVolumesPerformer(runtimes)
      deletePerformer.performDeletion()
    }
  }
}
