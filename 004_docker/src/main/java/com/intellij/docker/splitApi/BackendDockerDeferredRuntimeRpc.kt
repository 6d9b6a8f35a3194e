package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.BackendDockerRuntimeRegistry
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/** Back end of [DockerDeferredRuntimeRpc]: a deployment in progress, its job state, status, and stopping it. */
class BackendDockerDeferredRuntimeRpc : DockerDeferredRuntimeRpc {
  override suspend fun getJobStatusFlow(runtimeId: String, projectId: ProjectId): Flow<DockerJobStatusDto> =
    find(runtimeId, projectId)?.jobState ?: emptyFlow()

  /** The deferred runtime is registered under its own id, so the parent connection's id is not needed to find it. */
  override suspend fun getStatusFlow(runtimeId: String, parentServerRuntimeId: String, projectId: ProjectId): Flow<DockerStatusDto> =
    find(runtimeId, projectId)?.dockerStatusFlow?.map { it.convertDockerStatusToDto() } ?: emptyFlow()

  override suspend fun stop(runtimeId: String, projectId: ProjectId) {
    // Does nothing when the runtime can no longer be found.
    find(runtimeId, projectId)?.stop()
  }

  private fun find(runtimeId: String, projectId: ProjectId): DockerDeferredRuntime<*>? {
    val project = projectId.findProjectOrNull() ?: return null
    // A runtime of another kind under this id counts as not found; an id that is not a UUID makes
    // UUID.fromString throw.
    return BackendDockerRuntimeRegistry.getInstance(project).getRuntime(UUID.fromString(runtimeId)) as? DockerDeferredRuntime<*>
  }
}
