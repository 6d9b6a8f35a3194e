/*
 * Service View action that deletes the selected registry roots from the registry manager after
 * asking the user once for the whole batch.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.ui.utils.DockerDeleteConfirmation
import com.intellij.docker.view.registry.node.DockerRegistryRoot
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class RemoteDockerRegistryAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    // Shown and enabled only when the selection holds a registry root.
    e.presentation.isEnabledAndVisible = ServiceViewActionUtils.getTarget(e, DockerRegistryRoot::class.java) != null
  }

  /**
   * Update runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val registryNodesForDelete = ServiceViewActionUtils.getTargets(e, DockerRegistryRoot::class.java)
      .map { it.configuration }
    // The count lets one dialog cover every selected registry; declining removes none of them.
    val confirmed = DockerDeleteConfirmation.getUserConfirmation(registryNodesForDelete.size)
    if (!confirmed) return
    val registryManager = DockerRegistryManager.getInstance()
    // Each configuration is removed in selection order.
    for (configuration in registryNodesForDelete) {
      registryManager.removeRegistry(configuration)
    }
  }
}
