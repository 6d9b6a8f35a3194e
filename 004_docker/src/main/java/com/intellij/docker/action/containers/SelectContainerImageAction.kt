/*
 * Selects, in the Docker view, the image runtime whose id matches the container's image id.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.utils.select
import com.intellij.openapi.actionSystem.AnActionEvent

internal class SelectContainerImageAction : ContainerActionBase() {
    override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
        val manager = runtime.context.runtimesManager
        // Joins all four runtime maps and keeps only the image runtimes; when none matches, the
        // null result skips selection.
        val imageRuntime: DockerImageRuntime? = (
            manager.containers.values +
            manager.images.values +
            manager.networks.values +
            manager.volumes.values
        ).filterIsInstance<DockerImageRuntime>().firstOrNull { it.id == runtime.imageId }
        imageRuntime?.select()
    }
}
