/*
 * Lists the project's recent dev containers in a popup and connects again to the chosen one. The
 * list is loaded in the plug-in's coroutine scope, and each entry becomes an action. The popup is
 * then shown on the EDT. A reconnect runs in the same scope, and a failure is only logged as a
 * warning.
 */
package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.connection.recent.DevcontainersRecentConnections
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The recent dev containers ([DevcontainersRecentConnections]) in a popup; choosing one connects to it again. */
class DevcontainerShowRecentAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The tab-content callback is empty because only listing and connecting are used here.
    val recent = DevcontainersRecentConnections(e.project ?: return) {}
    val scope = DockerMainCoroutineScopeHolder.getInstance()
    scope.launch {
      // Each entry is titled by the container's presentable name followed by its server's name in
      // parentheses.
      val entries = recent.getRecentDevcontainers().map { item ->
        create("${item.devcontainer.presentableName} (${item.server.name})") {
          scope.launch { runCatching { recent.connect(item) }.onFailure { logger<DevcontainerShowRecentAction>().warn(it) } }
        }
      }
      // Loading ran off the EDT, but the popup must be created and shown on it.
      withContext(Dispatchers.EDT) {
        JBPopupFactory.getInstance().createActionGroupPopup(DockerGatewayBundle.message("action.Dev.Container.ShowRecent.text"), DefaultActionGroup(entries),
                                                           e.dataContext, null, false).showInBestPositionFor(e.dataContext)
      }
    }
  }
}
