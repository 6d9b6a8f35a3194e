/*
 * Pauses a running container and waits for the pause to finish through awaitOnIO; the action is
 * hidden for containers that are not running.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.utils.awaitOnIO
import com.intellij.openapi.actionSystem.AnActionEvent

class PauseContainerAction : MultiContainerActionBase() {
  override fun isVisible(runtime: DockerApplicationRuntime): Boolean = runtime.isRunning

  override suspend fun doPerformAction(e: AnActionEvent, applicationRuntime: DockerApplicationRuntime) {
    applicationRuntime.pauseContainer().awaitOnIO()
  }
}
