package com.intellij.docker.action.compose

import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.docker.runtimes.isAnyContainerRunning
import com.intellij.remoteServer.util.ServerRuntimeException

/**
 * Runs on every selected service at once. A ServerRuntimeException from a restart is shown by the
 * base class as a notification.
 */
internal class ComposeRestartServiceAction : ComposeServiceActionBase(true) {
  @Throws(ServerRuntimeException::class)
  override suspend fun doActionPerformed(serviceRuntime: ComposeServiceRuntime) {
    serviceRuntime.restartService()
  }

  override fun isEnabled(serviceRuntime: ComposeServiceRuntime): Boolean {
    // Restart is offered while some container of the service is running, as for stop.
    return super.isEnabled(serviceRuntime) && serviceRuntime.isAnyContainerRunning()
  }
}
