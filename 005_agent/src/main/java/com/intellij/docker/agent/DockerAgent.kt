package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.impl.DockerResult
import java.io.File
import java.io.InputStream
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope

/**
 * A client of one Docker-compatible engine: containers, images, volumes, networks and the event stream.
 */
interface DockerAgent {
  val scope: CoroutineScope
  val cliFacade: DockerCliFacade
  val dockerClient: DockerClient
  val isConnected: Boolean

  /**
   * Must finish before the other calls; the CLI facade and the auth provider creator are given
   * here.
   */
  suspend fun connect(config: DockerAgentConfig, cliFacade: DockerCliFacade, authProviderCreator: DockerAuthProvider.Creator)
  fun disconnect()

  /**
   * Failures come back in the DockerResult.
   */
  suspend fun obtainContainers(): DockerResult<Array<DockerAgentContainer>>
  suspend fun obtainNetworks(): DockerResult<Array<DockerAgentNetwork>>
  suspend fun obtainVolumes(): DockerResult<Array<DockerAgentVolume>>
  suspend fun obtainImages(label: String? = null, all: Boolean = false): DockerResult<Array<DockerAgentImage>>
  suspend fun loadImage(stream: InputStream): DockerResult<Unit>
  /** The image, or null when no image has this id prefix or tag. */
  suspend fun findImageByIdOrTag(idPrefixOrTag: String): DockerResult<DockerAgentImage?>
  suspend fun findNetwork(id: String): DockerResult<DockerAgentNetwork>
  suspend fun findContainer(id: String): DockerResult<DockerAgentContainer>

  fun attachEventListener(listener: DockerEvent.Listener)
  fun removeEventListener(listener: DockerEvent.Listener)
  fun resizeContainerTty(containerId: String, columns: Int, rows: Int)

  fun removeVolume(volumeName: String): CompletableFuture<Void>
  /**
   * The returned process is what a caller waits on for the pull to end.
   */
  suspend fun pullImageWithProgressCallback(config: DockerAgentRepositoryConfig, callback: DockerAgentProgressCallback): OngoingProcess
  /** Completes once the pull has ended, with the progress items serialized as JSON. */
  fun asyncPullImage(repositoryConfig: DockerAgentRepositoryConfig): CompletableFuture<BlockingQueue<ByteArray>>

  fun createImageBuilder(): DockerImageBuilder
  fun createDeployment(config: DockerAgentDeploymentConfig, pathMapper: DockerAgentPathMapper): DockerAgentDeployment

  /** Builds an image through the engine's build endpoint. */
  interface DockerImageBuilder {
    /** Returns the id of the built image. */
    suspend fun buildImage(
      contextFolder: File,
      dockerFile: File?,
      tags: Set<String>,
      buildArgs: Map<String, String>,
      callback: DockerAgentProgressCallback,
    ): String
  }

  companion object {
    /** A new, not yet connected client whose work runs in [scope]. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun createInstance(scope: CoroutineScope): DockerAgent = com.intellij.docker.agent.impl.DockerAgentImpl(scope)
  }
}
