package com.intellij.clouds.docker.gateway.connection.recent

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerHighLevelHostAccessor
import com.intellij.clouds.docker.gateway.isGatewayMode
import com.intellij.clouds.docker.gateway.ui.backendSelection.DevcontainerBackendSelectionDialog
import com.intellij.clouds.docker.gateway.utils.withSpecifiedIde
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.impl.inspect
import com.intellij.docker.ijent.DockerEelProviderService
import com.intellij.docker.utils.getDockerServers
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteServer.configuration.RemoteServer
import com.jetbrains.gateway.api.GatewayRecentConnections
import com.jetbrains.gateway.ssh.HostDeployInputs
import java.awt.Component
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The connector's tab of recent dev container connections: the dev containers on the Docker connections, each of which
 * can be connected to again; [setContentCallback] replaces the tab's content.
 */
class DevcontainersRecentConnections(private val project: Project?, private val setContentCallback: (Component) -> Unit) : GatewayRecentConnections {
  /** A dev container on the Docker connection [server]. */
  class RecentDevcontainer(val server: RemoteServer<DockerCloudConfiguration>, val devcontainer: Devcontainer)

  /** The dev containers of the Docker connections that can be reached. */
  suspend fun getRecentDevcontainers(): List<RecentDevcontainer> = getDockerServers().flatMap { server ->
    val containers = runCatching { service<DockerEelProviderService>().getOrCreateAgent(server.configuration).obtainContainers().getOrThrow() }
    /**
     * A connection that cannot be reached gives no entries instead of failing the whole list, and
     * containers that are not dev containers are dropped.
     */
    containers.getOrNull().orEmpty().mapNotNull { container -> Devcontainer.asDevcontainer(container)?.let { RecentDevcontainer(server, it) } }
  }

  /**
   * Connects to [recent] again, started first when it is stopped: its project opens natively, or through the connector
   * with the backend stored at its first connection (asked for, as in the Services tree, when none was stored).
   */
  suspend fun connect(recent: RecentDevcontainer) {
    val devcontainer = recent.devcontainer
    // A stopped container is started before the context is built from it.
    if (!devcontainer.agentContainer.inspect().isRunning) devcontainer.start()
    val context = DevcontainerDeployContext.createForUnknownServer()
    context.initializeFrom(devcontainer, recent.server)
    // The user is asked only in gateway mode when the stored backend is not fully specified;
    // otherwise the stored deploy data is used.
    if (context.isGatewayMode && context.deployData !is HostDeployInputs.FullySpecified) {
      // The cast expects initializeFrom to have set a DockerHighLevelHostAccessor, and any other
      // accessor throws ClassCastException.
      val hostAccessor = context.hostAccessor as DockerHighLevelHostAccessor
      val ide = withContext(Dispatchers.EDT) {
        // The dialog needs a project, so the default project stands in when there is none.
        // Cancelling it ends the connection without an error.
        DevcontainerBackendSelectionDialog(project ?: ProjectManager.getInstance().defaultProject, this, hostAccessor).takeIf { it.showAndGet() }?.selectedIde
      } ?: return
      context.withSpecifiedIde(ide)
    }
    // Progress reports are ignored.
    context.strategy.connectToDevcontainer(context) { _, _ -> }
  }
}
