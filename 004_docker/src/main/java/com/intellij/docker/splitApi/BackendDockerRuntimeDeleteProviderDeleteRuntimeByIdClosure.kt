package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** The body launched by deleteRuntimeById: deletes the runtimes under a background progress. */
internal class BackendDockerRuntimeDeleteProviderDeleteRuntimeByIdClosure(
  private val project: Project,
  private val runtimes: List<DockerRuntime>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The given scope is unused; the whole deletion runs inside this call, so the launched job ends
   * only when it returns.
   */
  override suspend fun invoke(scope: CoroutineScope) = runDeleteRuntimeById(project, runtimes)
}

/** Deletes the runtimes by their kind (asking first where the kind asks). */
internal suspend fun deleteRuntimes(runtimes: List<DockerRuntime>) =
  coroutineScope(BackendDockerRuntimeDeleteProviderDeleteRuntimeByIdClosure1x1(runtimes))
