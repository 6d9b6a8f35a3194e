/*
 * Serves the prune RPC by resolving the project and then the runtime from their string IDs, and
 * prunes that runtime.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.BackendDockerRuntimeRegistry
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import java.util.UUID

class BackendDockerRuntimeRpc : DockerRuntimeRpc {
  override suspend fun prune(runtimeId: String, projectId: ProjectId) {
    val project = projectId.findProjectOrNull() ?: return 
    // A malformed ID makes UUID.fromString throw, whereas an unknown project or runtime just
    // returns without pruning.
    val uuid = UUID.fromString(runtimeId)
    val runtime = BackendDockerRuntimeRegistry.getInstance(project).getRuntime(uuid) ?: return
    runtime.prune()
  }
}
