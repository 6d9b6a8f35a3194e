/*
 * Suspend action that calls select on a captured application runtime, which it takes directly
 * rather than as a deferred one.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.utils.select

internal class DockerRuntimesManagerCreateDeferredRuntimeClosure1x5x3(
  private val runtime: DockerApplicationRuntime,
) : suspend () -> Unit {
  override suspend fun invoke() {
    runtime.select()
  }
}
