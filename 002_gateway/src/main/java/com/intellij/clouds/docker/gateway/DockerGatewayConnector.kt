/*
 * Registers the dev container entry point with Gateway. It reports itself as always available and
 * supplies its icon, texts and id. On request it builds the deploy view, the recent-connections
 * panel and the help action, and both the view and the panel use whichever project is active at
 * call time.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.connection.recent.DevcontainersRecentConnections
import com.intellij.clouds.docker.gateway.ui.DevcontainerDeployView
import com.intellij.ide.impl.ProjectUtil
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayConnectorDocumentation
import com.jetbrains.gateway.api.GatewayConnectorView
import com.jetbrains.gateway.api.GatewayRecentConnections
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import javax.swing.Icon

class DockerGatewayConnector: GatewayConnector {
  override val isAvailable: Boolean
    get() = true

  /**
   * The icon is stored once at construction, while the text properties below look up the bundle
   * again on every read.
   */
  override val icon: Icon = DockerGatewayIcons.DevContainers_64x64

  override val title: String
    get() = DockerGatewayBundle.message("DockerGatewayConnector.title")

  override val actionText: String
    get() = DockerGatewayBundle.message("action.Dev.Container.Create.text")

  override val description: String
    get() = DockerGatewayBundle.message("DockerGatewayConnector.description")

  override fun createView(lifetime: Lifetime): GatewayConnectorView {
    // The deploy view gets the lifetime Gateway passes in and a context created for an unknown
    // server, so no server is chosen up front.
    return DevcontainerDeployView(ProjectUtil.getActiveProject(), lifetime, DevcontainerDeployContext.createForUnknownServer())
  }

  override fun getRecentConnections(setContentCallback: (Component) -> Unit): GatewayRecentConnections {
    return DevcontainersRecentConnections(ProjectUtil.getActiveProject(), setContentCallback)
  }

  override fun getDocumentationAction(): GatewayConnectorDocumentation {
    return DevcontainersHelp.gatewayDocumentationAction()
  }

  override val connectorId: String
    get() = "docker.connector"
}
