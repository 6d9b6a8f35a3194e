/*
 * Suspend action that calls the select extension on the captured deferred application runtime; it
 * keeps no other state and returns nothing.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.ui.utils.select

internal class DockerRuntimesManagerCreateDeferredRuntimeClosure1x4x2(
  private val self: DockerDeferredRuntime<DockerApplicationRuntime>,
) : suspend () -> Unit {
  override suspend fun invoke() {
    self.select()
  }
}
