/*
 * Wraps a caller's container-making block as a suspending function of a coroutine scope, bound to
 * one deferred runtime.
 */
package com.intellij.docker

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import kotlinx.coroutines.CoroutineScope

/** Runs the caller's block that makes the container of a deferred runtime. */
internal class DockerRuntimesManagerCreateDeferredRuntimeClosure1x3(
  private val block: suspend (DockerDeferredRuntime<DockerApplicationRuntime>) -> DockerAgentContainer,
  private val self: DockerDeferredRuntime<DockerApplicationRuntime>,
) : suspend (CoroutineScope) -> DockerAgentContainer {
  /**
   * The scope is ignored. The block gets the stored runtime, and its container or exception passes
   * straight back.
   */
  override suspend fun invoke(scope: CoroutineScope): DockerAgentContainer = block(self)
}
