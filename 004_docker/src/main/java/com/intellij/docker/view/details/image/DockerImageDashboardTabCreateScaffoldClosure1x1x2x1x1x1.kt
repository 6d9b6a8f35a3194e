/*
 * A suspending function object that, when invoked, refreshes the registry of the repository model
 * it was built with; the coroutine scope it receives is not used.
 */
package com.intellij.docker.view.details.image

import com.intellij.docker.registry.DockerRepositoryModel
import com.intellij.docker.utils.refreshDockerRegistry
import kotlinx.coroutines.CoroutineScope

internal class DockerImageDashboardTabCreateScaffoldClosure1x1x2x1x1x1(
  private val model: DockerRepositoryModel
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    refreshDockerRegistry(model)
  }
}
