/*
 * Wraps a delete-confirmation prompt as a suspending function of a coroutine scope, returning the
 * user's yes or no for the given runtimes.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.ui.utils.DockerDeleteConfirmation
import kotlinx.coroutines.CoroutineScope

// Asks the user to confirm deleting the given runtimes.
internal class BackendDockerRuntimeDeleteProviderDeleteRuntimeByIdClosure1x1x2(
  private val runtimes: List<DockerRuntime>
) : suspend (CoroutineScope) -> Boolean {

  /**
   * Only the runtime count reaches the confirmation call.
   */
  override suspend fun invoke(scope: CoroutineScope): Boolean =
    DockerDeleteConfirmation.getUserConfirmation(runtimes.size)
}
