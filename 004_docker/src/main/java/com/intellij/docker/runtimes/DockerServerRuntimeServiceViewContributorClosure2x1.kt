/*
 * Presents a Docker server runtime as a status-text message panel and, on double-click, connects
 * to the server, marks it connected and expands it.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.ui.utils.expand
import com.intellij.docker.view.DockerRuntimeServiceViewContributor
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.impl.runtime.ui.RemoteServersDeploymentManager
import java.awt.event.MouseEvent
import javax.swing.JComponent

internal class DockerServerRuntimeServiceViewContributorClosure2x1(
  private val serverRuntime: DockerServerRuntime,
  private val project: Project,
) : DockerRuntimeServiceViewContributor(serverRuntime) {

  private val myPanel: RemoteServersDeploymentManager.MessagePanel = RemoteServersDeploymentManager.createMessagePanel()

  override fun getComponent(): JComponent {
    // Status text is re-read on every call, so the panel shows the current status rather than the
    // one at construction.
    myPanel.setEmptyText(serverRuntime.status.text.get())
    return myPanel.component
  }

  override fun handleDoubleClick(event: MouseEvent): Boolean {
    DockerServerRuntimesManager.getInstance(project)
      .getOrCreateConnection(serverRuntime.server)
      .thenAccept {
        (serverRuntime.server.configuration as DockerCloudConfiguration).connected = true
        expand(serverRuntime)
      }
    // Returns true at once, before the connection is ready.
    return true
  }

}
