/*
 * Serves the backend side of the Docker service-view RPC calls. Each call first resolves the
 * project from its id, then looks up runtimes in the project's registry by parsing the string id
 * as a UUID; a malformed id makes UUID.fromString throw. A missing project or runtime yields an
 * empty flow, null or a plain return. Status and UI-request streams are handed out as flows, while
 * building and disposing the details presentation run on the EDT.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.agent.util.nullize
import com.intellij.docker.runtimes.BackendDockerRuntimeRegistry
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.util.UUID

internal class BackendDockerServiceViewUiUpdatesRpc : DockerServiceViewUiUpdatesRpc {

  override suspend fun getRuntimeStatusFlow(runtimeId: String, projectId: ProjectId): Flow<DockerStatusDto> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()

    val runtime = BackendDockerRuntimeRegistry.getInstance(project).getRuntime(UUID.fromString(runtimeId))
    if (runtime == null) {
      LOG.debug("Runtime not found for runtimeId $runtimeId, could not get runtime status")
      return emptyFlow()
    }

    // Request an update of the runtime before handing out its status flow
    BackendDockerUpdatesTracker.getInstance(project).requestChildrenUpdate(runtime)

    // The map is lazy, so each status is converted only when the caller collects the flow; nothing
    // is collected here.
    return runtime.dockerStatusFlow.map { it.convertDockerStatusToDto() }
  }

  override suspend fun getUiRequestsFlow(projectId: ProjectId): Flow<DockerUiUpdateRequestDto> {
    val project = projectId.findProjectOrNull() ?: return emptyFlow()

    // Every caller gets a view of the same per-project shared flow, so requests recorded before it
    // subscribes are not delivered.
    return BackendDockerUiRequestsCollector.getInstance(project).getUiRequests()
  }

  override suspend fun getDetailsPresentation(runtimeId: String, projectId: ProjectId): ComponentDirectTransferId? {
    val project = projectId.findProjectOrNull() ?: return null

    val runtime = BackendDockerRuntimeRegistry.getInstance(project).getRuntime(UUID.fromString(runtimeId))
    if (runtime == null) {
      LOG.debug("Runtime not found for runtimeId $runtimeId, could not get its details presentation")
      return null
    }

    // The content binding is created on the EDT, and the call suspends until it is ready. The front end shows the
    // pane of its selected node: the node is selected here too (its selected tab is refreshed, a log attaches).
    return withContext(Dispatchers.EDT) {
      runtime.serviceViewContributor.onNodeSelected(listOf(runtime))
      runtime.createContentBinding()
    }
  }

  override suspend fun disposeDetailsPresentation(runtimeId: String, projectId: ProjectId) {
    val project = projectId.findProjectOrNull() ?: return

    val runtime = BackendDockerRuntimeRegistry.getInstance(project).getRuntime(UUID.fromString(runtimeId))
    if (runtime == null) {
      LOG.debug("Runtime not found for runtimeId $runtimeId, could not dispose its details presentation")
      return
    }

    // Disposal goes through the EDT, the same thread the binding was created on in
    // getDetailsPresentation.
    withContext(Dispatchers.EDT) {
      runtime.disposeContentBinding()
    }
  }

  override suspend fun deleteRuntimes(runtimeIds: List<String>, projectId: ProjectId) {
    val project = projectId.findProjectOrNull() ?: return

    val runtimeRegistry = BackendDockerRuntimeRegistry.getInstance(project)
    // Ids with no registered runtime are silently dropped, so only found runtimes reach the delete
    // provider.
    val runtimes = runtimeIds.mapNotNull { runtimeRegistry.getRuntime(UUID.fromString(it)) }
                       .nullize() ?: return

    BackendDockerRuntimeDeleteProvider.deleteRuntimeById(project, runtimes)
  }

  companion object {
    /**
     * Used only for debug messages when a runtime id is not found.
     */
    private val LOG = thisLogger()
  }
}
