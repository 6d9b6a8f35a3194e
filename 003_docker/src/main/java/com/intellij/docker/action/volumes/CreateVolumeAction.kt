/*
 * Offers a service-view action that creates a Docker volume, shown only when the selected target
 * is a volumes group. The update check runs on a background thread and hides the action for any
 * other target. Running the action looks the target up again and hands the work to its
 * createVolume.
 */
package com.intellij.docker.action.volumes

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.presentation.DockerVolumesGroupRuntimePresentationInterface
import com.intellij.docker.ui.utils.getDockerActionRemoteBehaviour
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.Project

internal class CreateVolumeAction : DockerRuntimeAsyncAction(), ActionRemoteBehaviorSpecification {

  override fun getBehavior(): ActionRemoteBehavior {
    return getDockerActionRemoteBehaviour()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.setVisible(getVolumesGroup(e) != null)
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val dvgrpi = getVolumesGroup(e)
    // The target is read again at run time, so if it is no longer a volumes group nothing happens.
    dvgrpi?.createVolume()
  }

  companion object {
    /**
     * A target of any other type, or no target, casts to null rather than throwing.
     */
    private fun getVolumesGroup(event: AnActionEvent): DockerVolumesGroupRuntimePresentationInterface? {
      return ServiceViewActionUtils.getTarget(event,
                                              DockerVolumesGroupRuntimePresentationInterface::class.java) as? DockerVolumesGroupRuntimePresentationInterface
    }
  }
}
