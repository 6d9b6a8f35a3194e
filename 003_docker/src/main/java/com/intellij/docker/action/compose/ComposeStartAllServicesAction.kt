/*
 * Starts all services of a Compose application that is selected in the services view. update and
 * actionPerformed each look the target up from the event. The action is shown only while the
 * runtime is valid and not all of its services are running, and the start itself is a suspending
 * call.
 */
package com.intellij.docker.action.compose

import com.intellij.docker.action.DockerRuntimeAsyncAction
import com.intellij.docker.runtimes.presentation.ComposeApplicationRuntimePresentationInterface
import com.intellij.docker.ui.utils.getDockerActionRemoteBehaviour
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.Project

class ComposeStartAllServicesAction : DockerRuntimeAsyncAction(), ActionRemoteBehaviorSpecification {
  override fun getBehavior(): ActionRemoteBehavior = getDockerActionRemoteBehaviour()

  override fun update(e: AnActionEvent) {
    val carpi = ServiceViewActionUtils.getTarget(e, ComposeApplicationRuntimePresentationInterface::class.java)
      as? ComposeApplicationRuntimePresentationInterface
    // Comparing with true turns a null target into false, so carpi is known to be non-null on the
    // right of the &&.
    e.presentation.isEnabledAndVisible = carpi?.isValidRuntime() == true && !carpi.isAllServicesRunning()
  }

  /**
   * update is run on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    val carpi = ServiceViewActionUtils.getTarget(e, ComposeApplicationRuntimePresentationInterface::class.java)
      as? ComposeApplicationRuntimePresentationInterface
    carpi?.startAllServices()
  }
}
