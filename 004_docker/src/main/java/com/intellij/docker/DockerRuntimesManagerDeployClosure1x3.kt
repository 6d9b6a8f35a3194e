/*
 * Packages one deployer call as a suspending function of a coroutine scope, binding the deferred
 * runtime and display name.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.runtimes.deploy.DockerDeployer
import kotlinx.coroutines.CoroutineScope

/** Runs the deployer for the deferred runtime that shows its progress. */
internal class DockerRuntimesManagerDeployClosure1x3<T : DockerRuntimeBase>(
  private val deployer: DockerDeployer<T>,
  private val self: DockerDeferredRuntime<T>,
  private val displayableName: String,
) : suspend (CoroutineScope) -> T {
  /**
   * The scope is unused. The deployer's runtime or exception goes straight to the caller.
   */
  override suspend fun invoke(scope: CoroutineScope): T = deployer.deploy(self, displayableName)
}
