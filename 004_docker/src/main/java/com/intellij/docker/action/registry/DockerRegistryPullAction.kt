/*
 * Runs its own coroutine in the plug-in's scope and passes the pull to
 * DockerRegistryPullActionUtils by project id, node id and registry id rather than by the node
 * object.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.registry.node.presentation.DockerRegistryRepositoryInterface
import com.intellij.docker.registry.node.presentation.DockerRegistryTagInterface
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.project.projectId
import com.intellij.docker.registry.node.presentation.DockerRegistryNodeInterface
import kotlinx.coroutines.launch

/** Pulls the selected registry tag (or every tag of the selected repository) into a Docker connection. */
class DockerRegistryPullAction : DumbAwareAction() {
  /**
   * Only tag and repository nodes qualify; any other registry node yields null, which hides and
   * disables the action.
   */
  private fun target(e: AnActionEvent): DockerRegistryNodeInterface? =
    ServiceViewActionUtils.getTarget(e, DockerRegistryNodeInterface::class.java)
      ?.takeIf { it is DockerRegistryTagInterface || it is DockerRegistryRepositoryInterface }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && target(e) != null
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // The target is read again at click time; if the selection no longer holds a tag or
    // repository, nothing is pulled.
    val node = target(e) ?: return
    DockerMainCoroutineScopeHolder.getInstance().launch {
      DockerRegistryPullActionUtils.executeDockerRegistryPullAction(project.projectId(), node.getNodeId(), node.getRegistryId())
    }
  }
}
