package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.ui.utils.DockerDeleteConfirmation
import kotlinx.coroutines.CoroutineScope

// Asks the user to confirm deleting the given runtimes, passing 0 as the first count.
internal class BackendDockerRuntimeDeleteProviderDeleteRuntimeByIdClosure1x1x10(
  private val runtimes: List<DockerRuntime>
) : suspend (CoroutineScope) -> Boolean {

  /**
   * Unlike the one-argument variant, passes 0 first and the runtime count second; an empty list
   * makes both counts 0.
   */
  override suspend fun invoke(scope: CoroutineScope): Boolean =
    DockerDeleteConfirmation.getUserConfirmation(0, runtimes.size)
}
