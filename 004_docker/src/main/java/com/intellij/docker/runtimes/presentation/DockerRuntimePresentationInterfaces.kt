package com.intellij.docker.runtimes.presentation

import com.intellij.docker.DockerComposeStatus
import com.intellij.docker.DockerServerStatus
import com.intellij.docker.runtimes.ComposeServiceStatus
import com.intellij.docker.runtimes.presentation.api.DockerGroupRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.github.dockerjava.api.model.ContainerNetwork
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

/** A connection node. */
interface DockerServerRuntimePresentationInterface : DockerRuntimePresentationInterface {
  /**
   * Only the Connected status counts; any other status, unknown included, reads as not connected.
   */
  val isConnected: Boolean get() = status == DockerServerStatus.Connected
  suspend fun connect()
  suspend fun disconnect()
  fun editConfiguration()
  fun deleteConnection()
  fun navigateToImages()
}

interface DockerContainersGroupRuntimePresentationInterface : DockerGroupRuntimePresentationInterface
interface DockerImagesGroupRuntimePresentationInterface : DockerGroupRuntimePresentationInterface

interface DockerVolumesGroupRuntimePresentationInterface : DockerGroupRuntimePresentationInterface {
  /** Asks for a new volume's name and creates it. */
  suspend fun createVolume()
}

interface DockerNetworksGroupRuntimePresentationInterface : DockerGroupRuntimePresentationInterface {
  /** Asks for a new network's settings and creates it. */
  suspend fun createNetwork()
}

/** A node of one engine object (container, image, volume, network). */
interface DockerPhysicalRuntimePresentationInterface : DockerRuntimePresentationInterface

interface DockerApplicationRuntimePresentationInterface : DockerPhysicalRuntimePresentationInterface
interface DockerImageRuntimePresentationInterface : DockerPhysicalRuntimePresentationInterface
interface DockerImageRuntimeImplPresentationInterface : DockerImageRuntimePresentationInterface {
  fun deleteImage(): CompletableFuture<Unit>
}
interface DockerVolumeRuntimePresentationInterface : DockerPhysicalRuntimePresentationInterface
interface DockerVolumeRuntimeImplPresentationInterface : DockerVolumeRuntimePresentationInterface {
  fun deleteVolume(): CompletableFuture<Unit>
}
interface DockerNetworkRuntimePresentationInterface : DockerPhysicalRuntimePresentationInterface
interface DockerNetworkRuntimeImplPresentationInterface : DockerNetworkRuntimePresentationInterface {
  /** One of the engine's own networks (bridge, host, none), which can't be deleted. */
  val isPredefined: Boolean
  fun deleteNetwork(): CompletableFuture<Unit>
  fun connectContainer(containerId: String, config: ContainerNetwork?): CompletableFuture<Unit>
  fun disconnectContainer(containerId: String): CompletableFuture<Unit>
}

/** A runtime still being computed (a deployment in progress). */
interface DockerDeferredRuntimePresentationInterface : DockerRuntimePresentationInterface {
  val title: Supplier<String>
  /** Whether the computation (a deployment) still runs. */
  val isActive: Boolean
  fun stop()
}

/** A service of a compose application. */
interface ComposeServiceRuntimePresentationInterface : DockerRuntimePresentationInterface
interface ComposeServiceNonPhysicalRuntimePresentationInterface : ComposeServiceRuntimePresentationInterface

/** A compose application: its services and the start-all request. */
interface ComposeApplicationRuntimePresentationInterface : DockerRuntimePresentationInterface {
  val serviceRuntimes: List<ComposeServiceRuntimePresentationInterface>
  suspend fun startAllServices()

  /** False when a service reports an error (such as a compose version that can't be used). */
  fun isValidRuntime(): Boolean = serviceRuntimes.none { it.composeStatus() == ComposeServiceStatus.ERROR }

  /**
   * The empty check is needed because all() is true on an empty list; without it an application
   * with no services would count as all running.
   */
  fun isAllServicesRunning(): Boolean = serviceRuntimes.isNotEmpty() && serviceRuntimes.all { it.composeStatus() in RUNNING }

  /**
   * Services whose status is not a compose status count as not running.
   */
  fun isAnyServiceRunning(): Boolean = serviceRuntimes.any { it.composeStatus() in RUNNING }

  /**
   * True when there are no services at all, since all() holds on an empty list.
   */
  fun isAllServicesWithoutContainers(): Boolean = serviceRuntimes.all { it.composeStatus() == ComposeServiceStatus.WITHOUT_CONTAINERS }
}

/**
 * Unhealthy services count as running along with up and healthy ones; any other state, or no
 * compose state, does not.
 */
private val RUNNING = setOf(ComposeServiceStatus.UP, ComposeServiceStatus.HEALTHY, ComposeServiceStatus.UNHEALTHY)

/**
 * Null for a node whose status is not a compose status, so such a service counts as valid, not
 * running and not without containers in the checks above.
 */
private fun DockerRuntimePresentationInterface.composeStatus(): ComposeServiceStatus? = (status as? DockerComposeStatus)?.status
