/*
 * Serves the backend half of the Docker runtime RPC by turning a ProjectId into an open project
 * and each server id string into a Docker server from RemoteServersManager. Server-level calls
 * check that the server's configuration is visible in that project, then hand off to
 * DockerServerRuntimesManager for runtimes and connections. Runtime-level actions resolve through
 * getRuntime and the project's BackendDockerRuntimeRegistry. A missing project, server or runtime
 * produces false, an empty flow or a debug log rather than an exception. A successful connection
 * sets the configuration's connected flag, which connectToKnownDockerServers later filters on to
 * reconnect.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.runtimes.BackendDockerRuntimeRegistry
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.ui.utils.expand
import com.intellij.docker.utils.getDockerServers
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import com.intellij.remoteServer.configuration.RemoteServersManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.withContext

internal class BackendDockerServerRuntimeRpc : DockerServerRuntimeRpc, DockerMainServiceViewContributorRpc {

  companion object {
    private val LOG = fileLogger()
  }

  /**
   * Before returning the collector's event flow, fetches or creates the runtime of every server
   * visible in the project and fires an added event for it. An unknown project gets an empty flow.
   */
  override suspend fun getServerRuntimeFlow(projectId: ProjectId): Flow<DockerServerRuntimeEventDto> = projectId.findProjectOrNull()
    ?.let { project ->
      val runtimeEventsCollector = DockerRuntimeEventsCollector.getInstance(project)
      val runtimesManager = DockerServerRuntimesManager.getInstance(project)
      val servers = RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())
      // map and onEach run eagerly on the list, so the added events fire even when trace logging
      // is off. Beyond that, the list is used only for the trace message.
      val existingServerRuntimes = servers
        .filter { it.configuration.isVisibleInProject(project) }
        .map(runtimesManager::getServerRuntime)
        .onEach { runtimeEventsCollector.fireServerRuntimeAdded(it.server) }
      if (LOG.isTraceEnabled) {
        LOG.trace("Existing server runtimes: $existingServerRuntimes")
      }
      runtimeEventsCollector.getServerEvents()
    } ?: emptyFlow()

  override suspend fun getOrCreateConnection(projectId: ProjectId, serverId: String): Boolean =
    projectId.findProjectOrNull()?.let { project ->
      val server = RemoteServersManager.getInstance().findById(UUID.fromString(serverId)) ?: run {
        LOG.debug("Server not found for serverId $serverId, skipping connection")
        return false
      }
      if (!(server.configuration as DockerCloudConfiguration).isVisibleInProject(project)) {
        LOG.debug("Server ${server.name} ($serverId) not visible in project $projectId, skipping connection")
        return false
      }
      // Suspends until the manager's CompletableFuture completes. Only then is the configuration
      // marked connected and the result passed to expand, so a failed future never sets the flag.
      DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).asDeferred().await().also {
        (server.configuration as DockerCloudConfiguration).connected = true
        expand(it)
        LOG.debug("Successfully connected to server with id $serverId for project $projectId")
      }
      true
    } ?: false


  override suspend fun getDockerServerRuntimeDisposalStatusFlow(
    serverId: String,
    projectId: ProjectId,
  ): Flow<Boolean> =
    projectId.findProjectOrNull()?.let { project ->
      val server = RemoteServersManager.getInstance().findById(UUID.fromString(serverId)) ?: run {
        LOG.debug("Server not found for serverId $serverId, could not get server runtime disposal status")
        return emptyFlow()
      }
      if (!(server.configuration as DockerCloudConfiguration).isVisibleInProject(project)) {
        return emptyFlow()
      }
      // Streams the runtime's disposed status, obtained through the same getServerRuntime lookup
      // used for the runtime flow.
      DockerServerRuntimesManager.getInstance(project).getServerRuntime(server).disposedStatusFlow
    } ?: emptyFlow()

  /**
   * Does not wait for the connections. Each completed future records an EXPAND update request
   * keyed by the result's uniqueId, and servers whose futures never complete send nothing.
   */
  override suspend fun connectToKnownDockerServers(projectId: ProjectId) {
    projectId.findProjectOrNull()?.also { project ->
      getDockerServers().asSequence()
        .filter { it.configuration.connected && it.configuration.isVisibleInProject(project) }
        .forEach { server ->
          DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).thenAccept {
            BackendDockerUiRequestsCollector.getInstance(project).recordUiUpdateRequest(
              DockerUiUpdateRequestDto.UpdatePresentationById(
                idOfNodeToUpdate = it.uniqueId.toString(),
                null,
                null,
                DockerNodeUpdateKind.EXPAND,
              )
            )
            if (LOG.isDebugEnabled) {
              LOG.debug("Successfully connected to server with id ${server.uniqueId}")
            }
          }
        }
    }
  }


  /**
   * The first opening of the Services view with no connection at all adds the default one, marked connected, once
   * (the same flag as on plug-in load).
   */
  override suspend fun addDefaultServerAfterServiceViewOpeningIfNeeded() {
    val properties = PropertiesComponent.getInstance()
    // Both conditions are needed: with the persisted flag set, removing every server later does
    // not bring the default one back.
    if (getDockerServers().isNotEmpty() || properties.isValueSet("docker.connection.created")) return
    properties.setValue("docker.connection.created", true)
    val serversManager = RemoteServersManager.getInstance()
    // The server is registered with the manager first and only then flagged connected on its
    // configuration.
    val docker = serversManager.createServer(DockerCloudType.getInstance())
    serversManager.addServer(docker)
    (docker.configuration as DockerCloudConfiguration).connected = true
  }

  override suspend fun connect(projectId: ProjectId, runtimeId: String) {
    // The elvis branch runs only when getRuntime returns null, so connect is attempted just for a
    // resolved DockerServerRuntime.
    getRuntime(projectId, runtimeId)?.connect() ?: run {
      LOG.debug("Could not find runtime with id $runtimeId, skipping connection")
    }
  }


  override suspend fun disconnect(projectId: ProjectId, runtimeId: String) {
    getRuntime(projectId, runtimeId)?.disconnect() ?: run {
      LOG.debug("Could not find runtime with id $runtimeId, and didn't disconnect from it")
    }
  }


  override suspend fun editConfiguration(projectId: ProjectId, runtimeId: String) {
    getRuntime(projectId, runtimeId)?.let { runtime ->
      withContext(Dispatchers.EDT) {
        runtime.editConfiguration()
      }
    } ?: run {
      LOG.debug("Could not find runtime with id $runtimeId, skipping configuration editing")
    }
  }

  override suspend
  fun deleteConnection(projectId: ProjectId, runtimeId: String) {
    getRuntime(projectId, runtimeId)?.let { runtime ->
      withContext(Dispatchers.EDT) {
        runtime.deleteConnection()
      }
    } ?: run {
      LOG.debug("Could not find runtime with id $runtimeId, didn't delete connection")
    }
  }

  /**
   * Returns null when the project is not open, no runtime is registered under the id, or the
   * registered runtime is not a DockerServerRuntime. A malformed id string throws from
   * UUID.fromString.
   */
  private fun getRuntime(projectId: ProjectId, runtimeId: String): DockerServerRuntime? =
    projectId.findProjectOrNull()?.let { project ->
      BackendDockerRuntimeRegistry.getInstance(project).getRuntime(UUID.fromString(runtimeId)) as? DockerServerRuntime
    }
}
