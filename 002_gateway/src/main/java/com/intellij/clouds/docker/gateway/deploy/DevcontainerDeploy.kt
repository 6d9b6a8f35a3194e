/*
 * Connects the IDE client to a dev container through the gateway deploy flow, and runs the steps
 * around that connection. prepareBackendAndClient fetches the backend and the frontend client.
 * performFirstConnection wraps connectToDevcontainer with usage reporting. connectToDevcontainer
 * runs the full deploy cycle through createConnectionHandle, then shows the gateway frame on the
 * UI thread. storeConnectionParamsInToContainer saves the deploy target's link parameters into the
 * container's config file, and every path here reads the strategy's deploy data as the fully
 * specified variant.
 */
package com.intellij.clouds.docker.gateway.deploy

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.GatewayUiUtils
import com.intellij.clouds.docker.gateway.download.useHelperContainerForDownloadBackendIfNecessary
import com.intellij.clouds.docker.gateway.statistics.GatewayDevcontainersUsagesCollector
import com.intellij.clouds.docker.gateway.ui.DevcontainerMainIdeWindowManager
import com.intellij.clouds.docker.gateway.utils.ClientTracker
import com.intellij.clouds.docker.gateway.effectiveConfig
import com.intellij.clouds.docker.gateway.getGatewayStrategy
import com.intellij.docker.agent.devcontainers.modifyConfigFile
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.connection.sshId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.remoteDev.downloader.CodeWithMeClientDownloader
import com.intellij.remoteDev.hostStatus.UnattendedHostStatus
import com.intellij.util.PlatformUtils
import com.jetbrains.gateway.api.GatewayConnectionHandle
import com.jetbrains.gateway.connection.GatewayConnectionFrameManager
import com.jetbrains.gateway.ssh.DeployFlowUtil
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.connection.HandleConnectionInfo
import com.jetbrains.gateway.ssh.getBuildNumberWithProductCode
import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The handle is built off the UI thread; only the frame creation and dialog closing switch to EDT.
 * A null from createConnectionHandle becomes a RuntimeException.
 */
suspend fun DevcontainerDeployContext.connectToDevcontainer(): Pair<GatewayConnectionHandle, UnattendedHostStatus> {
  val result = createConnectionHandle(this) ?: throw RuntimeException("Cannot connect to Dev Container")
  withContext(Dispatchers.EDT) {
    if (PlatformUtils.isGateway()) GatewayConnectionFrameManager.getInstance().create(result.first)
    GatewayUiUtils.closeDialogOrWelcomeScreen()
  }
  return result
}

suspend fun DevcontainerDeployContext.storeConnectionParamsInToContainer() {
  val devcontainer = devcontainer
                     ?: error("Container should be present in the fully specified DockerDevcontainerDeployContext")

  // Unlike createConnectionHandle, this uses a hard cast, so other deploy data throws a
  // ClassCastException instead of returning quietly.
  val deployData = getGatewayStrategy().deployData as HostDeployInputs.FullySpecified
  // Existing parameters are kept and a missing map counts as empty; on a duplicate key, Kotlin's
  // map plus lets the deploy target's value win.
  devcontainer.modifyConfigFile { oldConfig ->
    oldConfig.copy(connectionParams = (oldConfig.connectionParams ?: emptyMap()) + deployData.deployTarget.gtwLinkParameters)
  }
}

suspend fun DevcontainerDeployContext.performFirstConnection(): Pair<GatewayConnectionHandle, UnattendedHostStatus> {
  // The connection counts as SSH only when the effective config has an SSH id.
  val viaSsh = effectiveConfig.sshId != null
  // Failure reports the exception's class and success reports null; the original exception is
  // still rethrown by getOrThrow.
  return safeCatching {
    connectToDevcontainer()
  }.onFailure {
    GatewayDevcontainersUsagesCollector.onConnection(viaSsh, true, it::class.java)
  }.getOrThrow().also {
    GatewayDevcontainersUsagesCollector.onConnection(viaSsh, true, null)
  }
}

/**
 * Returns null when the deploy data is not fully specified or the deploy cycle yields nothing.
 */
private suspend fun createConnectionHandle(context: DevcontainerDeployContext): Pair<GatewayConnectionHandle, UnattendedHostStatus>? {
  val connectionLifetime = Lifetime.Eternal.createNested()

  val info = context.getGatewayStrategy().deployData as? HostDeployInputs.FullySpecified ?: return null
  val (clientHandle, deployedStatus) = DeployFlowUtil.fullDeployCycle(connectionLifetime, info) ?: return null

  // Casts to ThinClientHandle so clientClosed can be used below; any other handle type throws.
  clientHandle as ThinClientHandle
  val container = context.devcontainer
                  ?: error("Container should be present in the fully specified DockerDevcontainerDeployContext")
  ClientTracker.getInstance().registerClient(clientHandle)
  if (DevcontainerMainIdeWindowManager.isEnabled) {
    DevcontainerMainIdeWindowManager.getInstance(context)?.onClientStart(clientHandle)
  }

  // The subscription uses the eternal lifetime, so it outlives the connection; closing the client
  // ends the connection lifetime first, then runs the container's shutdown action.
  clientHandle.clientClosed.advise(Lifetime.Eternal) {
    // A fresh coroutine is needed because the advise callback is not suspending.
    Lifetime.Eternal.launch {
      DevcontainerDeployCreateConnectionHandleClosure2x1(connectionLifetime, container)(this)
    }
  }

  // The wrapper gives the handle a fixed localized title and asks to hide to tray on start.
  val handle = HandleConnectionInfo(object : GatewayConnectionHandle(clientHandle) {
    override fun getTitle(): String {
      return DockerGatewayBundle.message("DockerGatewayConnectionProvider.gateway.to.devcontainer")
    }

    override fun hideToTrayOnStart() = true
  }, context, deployedStatus).handle
  return handle to deployedStatus
}

suspend fun DevcontainerDeployContext.prepareBackendAndClient(progress: ProgressIndicator) {
  useHelperContainerForDownloadBackendIfNecessary(progress)
  val deployData = getGatewayStrategy().deployData as HostDeployInputs.FullySpecified
  // The frontend is downloaded only when the target has IDE info with a build number.
  deployData.deployTarget.ideInfo?.getBuildNumberWithProductCode()?.let {
    CodeWithMeClientDownloader.downloadFrontend(it, progress)
  }
}
