/*
 * Starts deleting the given Docker runtimes for a project without blocking the caller, by
 * launching a closure object on a shared coroutine scope.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch

object BackendDockerRuntimeDeleteProvider {

  fun deleteRuntimeById(project: Project, runtimes: List<DockerRuntime>) {
    // Returns at once; the launched Job is not kept, so callers cannot wait for the work.
    DockerMainCoroutineScopeHolder.instance.launch(block = BackendDockerRuntimeDeleteProviderDeleteRuntimeByIdClosure(project, runtimes))
  }
}
