/*
 * Restarts containers through the multi-container action base, and is offered only for containers
 * that are running or paused.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.utils.awaitOnIO
import com.intellij.openapi.actionSystem.AnActionEvent

internal class RestartContainerAction : MultiContainerActionBase() {
    override fun isVisible(runtime: DockerApplicationRuntime): Boolean {
        return runtime.isRunning || runtime.isPaused
    }

    /**
     * Waits for the restart on the IO context before returning.
     */
    override suspend fun doPerformAction(e: AnActionEvent, applicationRuntime: DockerApplicationRuntime) {
        applicationRuntime.restartContainer().awaitOnIO()
    }
}
