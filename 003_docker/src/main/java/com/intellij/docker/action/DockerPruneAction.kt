/*
 * Services view action that prunes the selected node's runtime. update shows it whenever the
 * selection resolves to a DockerRuntimePresentationInterface. actionPerformed resolves the target
 * again and calls prune on it.
 */
package com.intellij.docker.action

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.utils.getDockerActionRemoteBehaviour
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.Project

/** Prunes the selected connection or group node: the unused objects it holds are removed by the engine. */
class DockerPruneAction : DockerRuntimeAsyncAction(), ActionRemoteBehaviorSpecification {
  override fun getBehavior(): ActionRemoteBehavior = getDockerActionRemoteBehaviour()

  override suspend fun actionPerformed(e: AnActionEvent, project: Project) {
    // The ?. call skips prune when the selection no longer resolves at the time the action runs.
    ServiceViewActionUtils.getTarget(e, DockerRuntimePresentationInterface::class.java)?.prune()
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = ServiceViewActionUtils.getTarget(e, DockerRuntimePresentationInterface::class.java) != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
