package com.intellij.docker.view

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.shouldEnableSplitDockerServiceView
import com.intellij.docker.ui.utils.expand
import com.intellij.docker.utils.getDockerServers
import com.intellij.execution.services.ServiceViewManager
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

/**
 * Initializes docker-related auto-connections, for the legacy Docker view, when the Services tool window is made visible.
 */
class LegacyDockerToolWindowManagerListener : ToolWindowManagerListener {

  /**
   * Auto-connect runs once per listener instance, on the first showing of the Services window.
   */
  private var myIsInvoked = false

  override fun toolWindowShown(toolWindow: ToolWindow) {
    // With the split service view enabled, this legacy listener does nothing.
    if (shouldEnableSplitDockerServiceView()) {
      return
    }
    val serviceViewManager = toolWindow.project.getServiceIfCreated(ServiceViewManager::class.java)
    // Falls back to the "Services" id when the view manager hasn't been created yet, so lookup
    // doesn't force creating it.
    val serviceToolWindowId = serviceViewManager?.getToolWindowId(DockerMainServiceViewContributor::class.java) ?: "Services"
    if (toolWindow.id == serviceToolWindowId && !myIsInvoked) {
      myIsInvoked = true
      // Immediately after the Services tool window is shown connect to all Docker servers marked as connected.
      if (AdvancedSettings.getBoolean("docker.connect.automatically")) {
        getDockerServers().asSequence()
          .filter { (it.configuration as DockerCloudConfiguration).connected }
          .forEach {
            val serversManager = DockerServerRuntimesManager.getInstance(toolWindow.project)
            // Each connected server's node is expanded once its connection completes; failed
            // connections are never expanded.
            serversManager.getOrCreateConnection(it).thenAccept { runtime ->
              expand(runtime)
            }
          }
      }
    }
  }
}
