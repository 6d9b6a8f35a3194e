/*
 * Starts stopped containers through the multi-container action base. Any start failure is reported
 * as an error notification instead of being propagated.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.DockerTransitionStatus
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.utils.dockerErrorNotification
import com.intellij.docker.utils.awaitOnIO
import com.intellij.openapi.actionSystem.AnActionEvent

internal class StartContainerAction : MultiContainerActionBase() {
    override fun isVisible(runtime: DockerApplicationRuntime): Boolean {
        // Visible only for containers that are neither running, nor paused, nor in a transition
        // status.
        return !runtime.isRunning && !runtime.isPaused && runtime.status !is DockerTransitionStatus
    }

    override suspend fun doPerformAction(e: AnActionEvent, applicationRuntime: DockerApplicationRuntime) {
        safeCatching {
            applicationRuntime.startContainer().awaitOnIO()
        }.onFailure {
            dockerErrorNotification(it, applicationRuntime.project)
        }
    }
}
