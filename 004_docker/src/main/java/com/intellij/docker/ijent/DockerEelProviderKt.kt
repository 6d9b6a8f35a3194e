/*
 * Gets a machine's container ready for use by resolving it, waiting until its state is stable, and
 * starting it if it is not running. If that state turns out to be Gone, the container is resolved
 * again before the start check. Each wait appears as an indeterminate progress step.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.awaitStable
import com.intellij.docker.agent.isRunning
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.awaitOnIO
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.reportProgress

internal suspend fun resolveWaitAndStart(machine: DockerEelMachine, reporter: ProgressReporter) {
  val container = reporter.indeterminateStep(DockerBundle.message("progress.text.eel.resolving.container")) {
    machine.computeContainer()
  }

  val initial = container.containerState.value
  // A state that is already stable is used directly; otherwise the state returned by awaitStable
  // is used.
  val containerState = if (initial.isStable) {
    initial
  }
  else {
    // A Stopping container gets its own shutdown message; every other unstable state shares a
    // generic one.
    val progressMessage = if (initial == DockerAgentContainerState.Transient.Stopping) {
      DockerBundle.message("progress.text.eel.waiting.for.container.shutdown")
    }
    else {
      DockerBundle.message("progress.text.eel.resolving.container.state")
    }

    reporter.indeterminateStep(progressMessage) {
      container.awaitStable()
    }
  }

  if (containerState == DockerAgentContainerState.Gone) {
    // The container disappeared, so drop the cached one and resolve it again
    machine.invalidateContainer()

    val freshContainer = reporter.indeterminateStep(DockerBundle.message("progress.text.eel.resolving.container")) {
      machine.computeContainer()
    }

    // The fresh container goes straight to the start check, with no wait for a stable state.
    startContainerIfNotRunning(freshContainer)
  }
  else {
    startContainerIfNotRunning(container)
  }
}

/**
 * The start is awaited through awaitOnIO and reported in a new reportProgress scope, not through
 * the caller's reporter.
 */
private suspend fun startContainerIfNotRunning(container: DockerAgentContainer) {
  if (!container.isRunning()) {
    reportProgress { reporter ->
      reporter.indeterminateStep(DockerBundle.message("progress.text.eel.waiting.for.container.to.start")) {
        container.startContainer().awaitOnIO()
      }
    }
  }
}
