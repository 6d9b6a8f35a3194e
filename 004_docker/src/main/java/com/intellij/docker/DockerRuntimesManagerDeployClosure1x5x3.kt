/*
 * Turns a runtime base into a suspend callback that selects it, treating it as a DockerRuntime.
 */
package com.intellij.docker

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.ui.utils.select

internal class DockerRuntimesManagerDeployClosure1x5x3(private val runtime: DockerRuntimeBase) : suspend () -> Unit {
    /**
     * The cast is checked at run time and fails for bases that are not DockerRuntime.
     */
    override suspend fun invoke() {
        (runtime as DockerRuntime).select()
    }
}
