/*
 * Picks how a devcontainer is opened for a Docker server, based on whether the server
 * configuration supports native devcontainer mode, and runs that path. Callers pass a
 * DevcontainerDeployContext whose devcontainer must already be set before initializeFrom or
 * Native.connectToDevcontainer runs. Native opens the workspace in the agent container, while
 * Gateway keeps deploy inputs and a preselected IDE as mutable state that its connect step
 * requires. Gateway stores connection parameters in the container, then makes a first connection
 * and passes its handle and status to onDone.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.deploy.DevcontainerInServiceViewBaseBuilder
import com.intellij.clouds.docker.gateway.deploy.DevcontainerInServiceViewGatewayBuilder
import com.intellij.clouds.docker.gateway.deploy.performFirstConnection
import com.intellij.clouds.docker.gateway.deploy.storeConnectionParamsInToContainer
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudConfiguration.Companion.supportsNativeDevcontainerMode
import com.intellij.docker.agent.devcontainers.getWorkspacePath
import com.intellij.docker.ijent.openProject
import com.intellij.openapi.project.Project
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.intellij.remoteServer.configuration.RemoteServer
import com.jetbrains.gateway.api.GatewayConnectionHandle
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import com.jetbrains.gateway.ssh.deploy.DeployErrorProcessor
import org.jetbrains.annotations.ApiStatus

/**
 * How a devcontainer is opened, depending on the Docker server configuration:
 *  - [Native]: the project is opened directly in the agent container.
 *  - [Gateway]: the IDE is deployed and connected to through Gateway.
 *
 * [createOrUpdate] keeps the current strategy while its server is unchanged
 * and creates a new one otherwise.
 */
@ApiStatus.Internal
sealed interface DevcontainerOpenStrategy {
  val server: RemoteServer<DockerCloudConfiguration>
  fun canCollectLogs(): Boolean
  suspend fun initializeFrom(context: DevcontainerDeployContext)
  suspend fun connectToDevcontainer(context: DevcontainerDeployContext, onDone: (GatewayConnectionHandle?, UnattendedHostStatus) -> Unit)
  suspend fun createAndConnect(project: Project, context: DevcontainerDeployContext, onDone: (GatewayConnectionHandle?, UnattendedHostStatus) -> Unit)

  class Native(override val server: RemoteServer<DockerCloudConfiguration>) : DevcontainerOpenStrategy {
    override fun canCollectLogs(): Boolean = false
    // Native mode needs no deploy inputs, so there is nothing to prepare before connecting.
    override suspend fun initializeFrom(context: DevcontainerDeployContext) {}

    override suspend fun connectToDevcontainer(context: DevcontainerDeployContext, onDone: (GatewayConnectionHandle?, UnattendedHostStatus) -> Unit) {
      // Throws IllegalStateException with this message when the context has no devcontainer yet.
      val devcontainer = checkNotNull(context.devcontainer) { "Devcontainer is not set" }
      // The workspace path is read from the devcontainer and opened on its agent container for
      // this strategy's server.
      return devcontainer.agentContainer.openProject(
        devcontainer.getWorkspacePath(),
        server = server,
      )
    }

    override suspend fun createAndConnect(project: Project, context: DevcontainerDeployContext, onDone: (GatewayConnectionHandle?, UnattendedHostStatus) -> Unit) {
      // Suspends until the service-view builder's container promise completes.
      DevcontainerInServiceViewBaseBuilder(project, context).build().containerPromise.await()
    }
  }

  class Gateway(
    override val server: RemoteServer<DockerCloudConfiguration>,
    var preselectedIde: IntelliJPlatformProduct? = null,
  ) : DevcontainerOpenStrategy {
    companion object {
      /**
       * Gateway type id for Docker.
       */
      const val TYPE_ID: String = "docker"
    }

    /**
     * Deploy inputs for the host; remoteProjectPath and hostAccessor are derived from it depending
     * on its subtype.
     */
    var deployData: HostDeployInputs? = null

    // Falls back to the path from fully specified deploy data when not set explicitly.
    var remoteProjectPath: String? = null
      get() = field ?: (deployData as? HostDeployInputs.FullySpecified)?.remoteProjectPath
      internal set

    /**
     * Null unless deployData is a WithDeployedWorker, including when deployData itself is null.
     */
    val hostAccessor: HighLevelHostAccessor? get() = (deployData as? HostDeployInputs.WithDeployedWorker)?.hostAccessor

    override fun canCollectLogs(): Boolean = true

    override suspend fun initializeFrom(context: DevcontainerDeployContext) {
      val devcontainer = checkNotNull(context.devcontainer) { "Devcontainer is not set" }
      // The closure runs under the deploy error processor's progress and error handling; a null
      // result becomes an IllegalStateException.
      checkNotNull(
        DeployErrorProcessor.runDeployActionWithProgressAndErrorHandling(
          DevcontainerOpenStrategyGatewayInitializeFromClosure2(devcontainer, this, context)
        )
      ) { "Cannot create context from parameters" }
    }

    override suspend fun connectToDevcontainer(context: DevcontainerDeployContext, onDone: (GatewayConnectionHandle?, UnattendedHostStatus) -> Unit) {
      // At least one of the two must be set, for example by initializeFrom or by createOrUpdate
      // carrying preselectedIde over, or this throws.
      check(preselectedIde != null || deployData != null) { "Either preselectedIde or deployData must be set before connecting" }
      // Connection parameters are written into the container first, then the first connection's
      // handle and status are forwarded to onDone.
      context.storeConnectionParamsInToContainer()
      val (handle, status) = context.performFirstConnection()
      onDone(handle, status)
    }

    override suspend fun createAndConnect(project: Project, context: DevcontainerDeployContext, onDone: (GatewayConnectionHandle?, UnattendedHostStatus) -> Unit) {
      // Suspends until the builder's connect promise yields the handle and host status pair, then
      // forwards both.
      val (handle, status) = DevcontainerInServiceViewGatewayBuilder(project, context).build().connectPromise.await()
      onDone(handle, status)
    }
  }

  companion object {
    /**
     * Always builds a fresh strategy, so a Gateway created here starts with no preselected IDE or
     * deploy data.
     */
    fun create(server: RemoteServer<DockerCloudConfiguration>): DevcontainerOpenStrategy =
      if (server.configuration.supportsNativeDevcontainerMode()) Native(server)
      else Gateway(server)

    /**
     * Example: current is Gateway(A) with preselectedIde X and server B is not native, so the
     * result is Gateway(B, X) without A's deploy data. With a null or Native current, the Gateway
     * gets no preselected IDE.
     */
    internal fun createOrUpdate(
      server: RemoteServer<DockerCloudConfiguration>,
      current: DevcontainerOpenStrategy?,
    ): DevcontainerOpenStrategy =
      if (server.configuration.supportsNativeDevcontainerMode()) {
        (current as? Native).takeIf { it?.server == server } ?: Native(server)
      }
      else {
        (current as? Gateway).takeIf { it?.server == server } ?: Gateway(server, preselectedIde = (current as? Gateway)?.preselectedIde)
      }
  }
}
