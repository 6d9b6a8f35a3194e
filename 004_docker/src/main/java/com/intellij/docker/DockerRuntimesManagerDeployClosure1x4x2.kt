/*
 * Holds a deferred runtime and gives back a suspend no-argument callback that selects that runtime
 * when it runs.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.ui.utils.select

internal class DockerRuntimesManagerDeployClosure1x4x2(private val self: DockerDeferredRuntime<*>) : suspend () -> Unit {
    /**
     * Selection works only if the deferred object is also a DockerRuntime, or the cast throws.
     */
    override suspend fun invoke() {
        (self as DockerRuntime).select()
    }
}
