/*
 * Runs the context's first connection and passes its handle and host status to whatever awaits the
 * shared deferred.
 */
package com.intellij.clouds.docker.gateway.deploy

import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.api.GatewayConnectionHandle
import kotlin.Pair
import kotlinx.coroutines.CompletableDeferred

internal class DevcontainerInServiceViewGatewayBuilderBuildClosure3x4(
  private val connectPromise: CompletableDeferred<Pair<GatewayConnectionHandle, UnattendedHostStatus>>,
  private val builder: DevcontainerInServiceViewGatewayBuilder,
) : suspend () -> Unit {

  override suspend fun invoke() {
    // If performFirstConnection throws, the deferred is left incomplete here; if it was already
    // completed, complete has no effect.
    connectPromise.complete(builder.context.performFirstConnection())
  }
}
