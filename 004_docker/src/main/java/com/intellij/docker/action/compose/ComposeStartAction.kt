/*
 * Starts the selected compose service. It is enabled only when the base class checks pass and at
 * least one of the service's containers is not running.
 */
package com.intellij.docker.action.compose

import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.docker.runtimes.isAnyContainerNotRunning
import com.intellij.remoteServer.util.ServerRuntimeException

internal class ComposeStartAction : ComposeServiceActionBase(true) {
  @Throws(ServerRuntimeException::class)
  override suspend fun doActionPerformed(serviceRuntime: ComposeServiceRuntime) {
    serviceRuntime.startService()
  }

  override fun isEnabled(serviceRuntime: ComposeServiceRuntime): Boolean {
    return super.isEnabled(serviceRuntime) && serviceRuntime.isAnyContainerNotRunning()
  }
}
