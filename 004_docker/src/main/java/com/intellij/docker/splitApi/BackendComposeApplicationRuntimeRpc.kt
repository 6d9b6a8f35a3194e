/*
 * Serves the front end's start-all request for a compose application by looking the runtime up by
 * id in the project's backend runtime registry.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.BackendDockerRuntimeRegistry
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import java.util.UUID

/** Back end of [ComposeApplicationRuntimeRpc]: starts all services of the compose application. */
class BackendComposeApplicationRuntimeRpc : ComposeApplicationRuntimeRpc {
  override suspend fun startAllServices(runtimeId: String, projectId: ProjectId) {
    // The call silently does nothing for an unknown project, or for a runtime that is missing or
    // not a compose application. A runtimeId that is not a UUID makes UUID.fromString throw.
    val project = projectId.findProjectOrNull() ?: return
    (BackendDockerRuntimeRegistry.getInstance(project).getRuntime(UUID.fromString(runtimeId)) as? ComposeApplicationRuntime)
      ?.startAllServices()
  }
}
