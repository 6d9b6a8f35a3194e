package com.intellij.docker.agent.impl

import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.core.RemoteApiVersion
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.safeCatching
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** All containers, running or not, each with its inspection and shared state. */
internal class DockerAgentImplObtainContainersClosure2(private val agent: DockerAgentImpl) : ApiTask.Computation<List<DockerAgentContainer>> {
  /**
   * Containers for which wrapContainerWithState gives null are left out of the list.
   */
  override suspend fun run(): List<DockerAgentContainer> =
    agent.dockerClient.listContainersCmd().withShowAll(true).execOnIO().mapNotNull { agent.wrapContainerWithState(it) }
}

internal class DockerAgentImplObtainNetworksClosure2(private val agent: DockerAgentImpl) : ApiTask.Computation<List<DockerAgentNetwork>> {
  override suspend fun run(): List<DockerAgentNetwork> =
    agent.dockerClient.listNetworksCmd().execOnIO().map { DockerAgentNetworkImpl(agent.DockerAgentContextImpl(), it) }
}

internal class DockerAgentImplObtainVolumesClosure2(private val agent: DockerAgentImpl) : ApiTask.Computation<List<DockerAgentVolume>> {
  /**
   * An engine answer without a volume list gives an empty list rather than a failure.
   */
  override suspend fun run(): List<DockerAgentVolume> =
    agent.dockerClient.listVolumesCmd().execOnIO().volumes.orEmpty().map { DockerAgentVolumeImpl(agent.DockerAgentContextImpl(), it) }
}

internal class DockerAgentImplLoadImageClosure2(private val agent: DockerAgentImpl, private val stream: InputStream) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    agent.dockerClient.loadImageCmd(stream).execOnIO()
  }
}

/** Images (intermediate ones too with [all]), optionally only those with a label; each is inspected for env, user and platform. */
internal class DockerAgentImplObtainImagesClosure2(
  private val agent: DockerAgentImpl,
  private val all: Boolean,
  private val label: String?,
) : ApiTask.Computation<List<DockerAgentImage>> {
  override suspend fun run(): List<DockerAgentImage> {
    val cmd = agent.dockerClient.listImagesCmd().withShowAll(all)
    if (label != null) cmd.withLabelFilter(label)
    // A failed inspection does not drop the image: it is still listed, with a null inspection.
    return cmd.execOnIO().map { image ->
      val inspect = safeCatching { agent.dockerClient.inspectImageCmd(image.id).execOnIO() }.getOrNull()
      DockerAgentImageImpl(agent.DockerAgentContextImpl(), image, inspect)
    }
  }
}

/** Null when the engine knows no image by this id prefix or tag. */
internal class DockerAgentImplFindImageByIdOrTagClosure2(
  private val agent: DockerAgentImpl,
  private val idPrefixOrTag: String,
) : ApiTask.Computation<DockerAgentImage?> {
  override suspend fun run(): DockerAgentImage? {
    val inspect = try {
      agent.dockerClient.inspectImageCmd(idPrefixOrTag).execOnIO()
    }
    catch (e: NotFoundException) {
      return null
    }
    // There is no listing entry here, so the image model is derived from the inspection itself.
    return with(agent) { DockerAgentImageImpl(DockerAgentContextImpl(), inspect.toImageModel(), inspect) }
  }
}

internal class DockerAgentImplFindNetworkClosure2(private val agent: DockerAgentImpl, private val id: String) : ApiTask.Computation<DockerAgentNetwork> {
  override suspend fun run(): DockerAgentNetwork =
    DockerAgentNetworkImpl(agent.DockerAgentContextImpl(), agent.dockerClient.inspectNetworkCmd().withNetworkId(id).execOnIO())
}

/** Looks the container up by id (or id prefix), then by name. */
internal class DockerAgentImplFindContainerClosure2(private val agent: DockerAgentImpl, private val id: String) : ApiTask.Computation<DockerAgentContainer> {
  override suspend fun run(): DockerAgentContainer {
    val client = agent.dockerClient
    // The name filter can return other containers too. Only one whose name, with the leading slash
    // removed, equals the id is taken.
    val found = client.listContainersCmd().withShowAll(true).withIdFilter(listOf(id)).execOnIO().firstOrNull()
                ?: client.listContainersCmd().withShowAll(true).withNameFilter(listOf(id)).execOnIO()
                  .firstOrNull { c -> c.names.orEmpty().any { it.removePrefix("/") == id } }
    return found?.let { agent.wrapContainerWithState(it) }
           ?: throw ApiTaskException(DockerAgentBundle.message("DockerAgentImpl.container.not.found", id))
  }
}

/**
 * Connects with the newest API version docker-java knows, or the engine's own when it is older (taken from its
 * refusal of the first, or from its version), or the minimum the engine demands when it refuses the first.
 */
internal class DockerAgentImplConnectClosure2(
  private val agent: DockerAgentImpl,
  private val config: DockerAgentConfig,
  private val authProviderCreator: DockerAuthProvider.Creator,
) : ApiTask.Computation<Unit> {
  override suspend fun run() {
    // A missing socket file is reported as such rather than as the transport's socket error.
    val socketPath = config.dockerHost.removePrefix("unix://").takeIf { config.dockerHost.startsWith("unix://") }
    if (socketPath != null && !File(socketPath).exists()) agent.rethrowUserFriendlyIfPossible(FileNotFoundException(socketPath), config)
    try {
      var client = agent.buildClient(config, DockerAgentImpl.MAX_DOCKER_JAVA_SUPPORTED, authProviderCreator)
      val version = try {
        client.dockerClient.versionCmd().execOnIO()
      }
      catch (e: Exception) {
        // The version to retry with comes from the minimum-version message first, then from
        // "Maximum supported API version is X". If neither matches, the original failure
        // propagates. The first client is closed before the second is built.
        val accepted = DockerAgentImpl.parseMinimumApiVersion(e.message.orEmpty())
                       ?: """Maximum supported API version is ([\d.]+)""".toRegex().find(e.message.orEmpty())?.groupValues?.get(1) ?: throw e
        client.close()
        client = agent.buildClient(config, RemoteApiVersion.parseConfig(accepted), authProviderCreator)
        client.dockerClient.versionCmd().execOnIO()
      }
      val serverApi = version.apiVersion?.let { RemoteApiVersion.parseConfig(it) }
      // An engine reporting an API older than the newest supported one gets a client at its own
      // version. An unknown or unparsable version keeps the current client.
      if (serverApi != null && serverApi != RemoteApiVersion.unknown() && !serverApi.isGreaterOrEqual(DockerAgentImpl.MAX_DOCKER_JAVA_SUPPORTED)) {
        client.close()
        client = agent.buildClient(config, serverApi, authProviderCreator)
      }
      // The client is stored before the agent is marked connected.
      agent.myClient = client
      agent.myIsConnected = true
    }
    catch (e: ApiTaskException) {
      // These already carry a user-facing message, so they pass through unwrapped.
      throw e
    }
    catch (e: Exception) {
      val message = e.message.orEmpty()
      // A message containing the HTTPS error gets the hint appended and keeps the original
      // exception as its cause.
      if (message.contains(DockerAgentImpl.HTTPS_ERROR_MESSAGE)) {
        throw ApiTaskException(message + DockerAgentImpl.HTTPS_ERROR_MESSAGE_HINT, e)
      }
      // The transport wraps socket failures in unchecked exceptions; the cause says what happened.
      val cause = e.cause
      agent.rethrowUserFriendlyIfPossible(if (e is RuntimeException && cause is Exception) cause else e, config)
    }
  }
}

/**
 * After a destroy, the container's flow is dropped once the grace period has passed, unless the
 * id came back to life meanwhile.
 */
internal class DockerAgentImplRouteEventToContainerClosure2(
  private val stateFlow: MutableStateFlow<DockerAgentContainerState>,
  private val agent: DockerAgentImpl,
  private val event: DockerEvent,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    delay(DockerAgentImpl.CONTAINER_INSTANCE_EVICTION_GRACE_MS)
    // Only a container still Gone is evicted. remove(key, value) drops the entry only while it
    // still maps to this flow, so a newer flow for the same id is kept.
    if (stateFlow.value == DockerAgentContainerState.Gone) {
      agent.containerStates.remove(event.elementId, stateFlow)
    }
  }
}

internal class DockerAgentImplRemoveVolumeClosure(private val agent: DockerAgentImpl, private val volumeName: String) : ApiTask.Computation<Void> {
  override suspend fun run(): Void {
    agent.dockerClient.removeVolumeCmd(volumeName).execOnIO()
    // A Void computation can only complete with null.
    return noValue()
  }
}

/** The null that a CompletableFuture<Void> completes with. */
@Suppress("UNCHECKED_CAST")
internal fun <T> noValue(): T = null as T
