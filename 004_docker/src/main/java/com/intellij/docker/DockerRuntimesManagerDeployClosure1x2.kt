/*
 * Wraps a deferred runtime in a suspend callback that, when invoked, selects it as a
 * DockerRuntime.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.ui.utils.select

internal class DockerRuntimesManagerDeployClosure1x2(private val self: DockerDeferredRuntime<*>) : suspend () -> Unit {
    /**
     * The cast throws ClassCastException unless the deferred runtime also implements
     * DockerRuntime.
     */
    override suspend fun invoke() {
        (self as DockerRuntime).select()
    }
}
