/*
 * When a project whose machine is a Docker devcontainer closes, a disposable is registered on that
 * project. On disposal it invalidates the machine's session, runs the devcontainer's shutdown
 * action and then drops the machine's cached container. If the application is exiting, the
 * disposer blocks until this finishes. Otherwise the work is launched on a shared coroutine scope,
 * and only failures that are not cancellations are logged.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.performShutdownAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.util.Disposer
import com.intellij.platform.eel.provider.getEelMachine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

class DevcontainerProjectCloseListener : ProjectCloseListener {
  override fun projectClosed(project: Project) {
    // Projects backed by any other kind of machine are ignored, and nothing is registered for
    // them.
    val machine = project.getEelMachine() as? DockerDevcontainerEelMachine ?: return

    Disposer.register(project, Disposable {
      val application = ApplicationManager.getApplication()
      // During exit the caller waits for the shutdown to complete; in every other case it runs in
      // the background.
      if (application.isExitInProgress) {
        // The application is exiting, so the shutdown action is run synchronously.
        runBlocking { invalidateSessionAndPerformShutdownAction(machine) }
      }
      else {
        DockerMainCoroutineScopeHolder.getInstance()
          .launch { invalidateSessionAndPerformShutdownAction(machine) }
          .invokeOnCompletion { cause -> logShutdownFailure(machine, cause) }
      }
    })
  }

  private suspend fun invalidateSessionAndPerformShutdownAction(machine: DockerDevcontainerEelMachine) {
    // NonCancellable lets the shutdown run to completion even if the launching scope is cancelled,
    // and the IO dispatcher hosts the blocking container calls.
    withContext(NonCancellable + Dispatchers.IO) {
      try {
        // The timeout still applies inside the non-cancellable context, so the whole sequence is
        // capped at 30 seconds.
        withTimeout(30.seconds) {
          machine.invalidateSession()
          try {
            val devcontainer = Devcontainer.asDevcontainer(machine.computeContainer())
                               ?: error("Expected devcontainer for ${machine.descriptor}")
            performShutdownAction(devcontainer)
          }
          finally {
            // The cached container is cleared even when the devcontainer lookup fails or the
            // shutdown action throws.
            machine.invalidateContainer()
          }
        }
      }
      catch (_: TimeoutCancellationException) {
        // Only timeouts are caught here, while other exceptions propagate to runBlocking or to
        // invokeOnCompletion.
        Logger.getInstance(DevcontainerProjectCloseListener::class.java)
          .error("Timeout while performing devcontainer shutdown action")
      }
    }
  }

  private fun logShutdownFailure(machine: DockerDevcontainerEelMachine, cause: Throwable?) {
    // A null cause means success, and cancellation is not reported as a failure.
    if (cause != null && cause !is CancellationException) {
      Logger.getInstance(DevcontainerProjectCloseListener::class.java)
        .warn("Background devcontainer shutdown for ${machine.descriptor} failed", cause)
    }
  }
}
