package com.intellij.docker.action.containers

import com.intellij.docker.DockerTransitionStatus
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.utils.awaitOnIO
import com.intellij.openapi.actionSystem.AnActionEvent

/** Stops the selected running or paused containers (the dashboard's Stop button, id Docker.RemoteServers.StopContainer). */
internal class StopContainerAction : MultiContainerActionBase() {
  /**
   * Hidden while a start, stop or delete transition status is set.
   */
  override fun isVisible(runtime: DockerApplicationRuntime): Boolean =
    (runtime.isRunning || runtime.isPaused) && runtime.status !is DockerTransitionStatus

  override suspend fun doPerformAction(e: AnActionEvent, applicationRuntime: DockerApplicationRuntime) {
    // Waits on an I/O thread until the stop completes.
    applicationRuntime.stopContainerAsync().awaitOnIO()
  }
}

/** Resumes the selected paused containers. */
internal class UnpauseContainerAction : MultiContainerActionBase() {
  /**
   * Offered only for paused containers.
   */
  override fun isVisible(runtime: DockerApplicationRuntime): Boolean = runtime.isPaused

  override suspend fun doPerformAction(e: AnActionEvent, applicationRuntime: DockerApplicationRuntime) {
    applicationRuntime.unpauseContainer().awaitOnIO()
  }
}

/** Kills the selected running containers at once, without the stop timeout. */
internal class KillContainerAction : MultiContainerActionBase() {
  /**
   * Offered for paused containers too, not only running ones.
   */
  override fun isVisible(runtime: DockerApplicationRuntime): Boolean = runtime.isRunning || runtime.isPaused

  override suspend fun doPerformAction(e: AnActionEvent, applicationRuntime: DockerApplicationRuntime) {
    // Sent directly through the agent application.
    applicationRuntime.agentApplication.killContainer().awaitOnIO()
  }
}
