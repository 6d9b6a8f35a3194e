/*
 * Creates a devcontainer from the service view and then opens a Gateway connection to it. build()
 * makes two deferreds and passes the work to runUnderDeferredRuntime, whose block creates the
 * container, settles which IDE to use, prepares the backend and client, and then either connects
 * or shows a notification. The container deferred is completed by the success callback, the
 * connect deferred by connectGateway, and an error fails both.
 */
package com.intellij.clouds.docker.gateway.deploy

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.build.createDevcontainerAndFinalizeGatewayContextPreparation
import com.intellij.clouds.docker.gateway.getGatewayStrategy
import com.intellij.clouds.docker.gateway.isNativeMode
import com.intellij.clouds.docker.gateway.utils.BackendsProvider
import com.intellij.clouds.docker.gateway.utils.withSpecifiedIde
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.terminal.pipe.executeWithTtyInfo
import com.intellij.docker.ui.utils.asProgressIndicator
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.jetbrains.gateway.api.GatewayConnectionHandle
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DevcontainerInServiceViewGatewayBuilder(project: Project, context: DevcontainerDeployContext) :
  DevcontainerInServiceViewBuilder<DevcontainerInServiceViewGatewayBuilder.GatewayResult>(project, context) {

  /**
   * Adds the Gateway connection deferred next to the container deferred carried by the base
   * Result.
   */
  class GatewayResult(
    containerPromise: Deferred<DockerAgentContainer>,
    val connectPromise: Deferred<Pair<GatewayConnectionHandle, UnattendedHostStatus>>,
  ) : DevcontainerInServiceViewBuilder.Result(containerPromise)

  override fun build(): GatewayResult {
    val containerPromise = CompletableDeferred<DockerAgentContainer>()
    val connectPromise = CompletableDeferred<Pair<GatewayConnectionHandle, UnattendedHostStatus>>()

    /**
     * The failure callback fails both deferreds, so a caller waiting on either one receives the
     * error.
     */
    runUnderDeferredRuntime(
      project,
      context,
      { containerPromise.complete(it.agentContainer) },
      { containerPromise.completeExceptionally(it); connectPromise.completeExceptionally(it) }) { deferredRuntime, title ->

      val hostAccessor = measureTimedValue {
        createDevcontainerAndFinalizeGatewayContextPreparation(context, deferredRuntime.context.agent, project)
      }
      // With a preselected IDE, the time spent creating the devcontainer counts toward the time
      // since the IDE was specified.
      var trackingTimeSinceSpecifiedIde = hostAccessor.duration
      val gatewayStrategy = context.getGatewayStrategy()
      if (gatewayStrategy.preselectedIde != null) {
        deferredRuntime.pipe.executeWithTtyInfo(DockerGatewayBundle.message("DockerCreateDevcontainerPanel.computing.backend")) {
          val ide = BackendsProvider.getInstance().getAvailableIdes(hostAccessor.value, returnFirstAvailableBackend = true)
            .first { it.product.productCode == gatewayStrategy.preselectedIde!!.productCode }
          context.withSpecifiedIde(ide)
        }
      } else {
        withContext(Dispatchers.EDT) {
          selectIdeOnEdt(hostAccessor.value)
        }
        // The IDE was chosen interactively, so timing starts from the selection
        trackingTimeSinceSpecifiedIde = 0.seconds
      }

      val specifiedIdeMark = TimeSource.Monotonic.markNow()
      context.prepareBackendAndClient(deferredRuntime.pipe.asProgressIndicator())
      // For example, a preselected IDE with 40s of creation and 20s of preparation gives 60s; an
      // interactive choice with the same preparation gives 20s.
      trackingTimeSinceSpecifiedIde += specifiedIdeMark.elapsedNow()
      // Runs only after the backend and client are prepared.
      context.storeConnectionParamsInToContainer()

      createConnectionNotificationIfNeededOrConnect(
        project,
        title,
        trackingTimeSinceSpecifiedIde,
        context.isNativeMode)
      {
        connectGateway(connectPromise)
      }

      // The host accessor's container is the value the block returns to runUnderDeferredRuntime.
      return@runUnderDeferredRuntime hostAccessor.value.executor.container
    }

    /**
     * Callers follow progress through the two deferreds.
     */
    return GatewayResult(containerPromise, connectPromise)
  }
}
