package com.intellij.docker.agent

import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.progress.DockerImageBuilderResult
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.CompletableFuture

/**
 * Descriptor of a Docker deployment.
 */
interface DockerAgentDeployment {
  /**
   * The deployment configuration that deployAsync and deploy read to build images and update
   * containers.
   */
  val config: DockerAgentDeploymentConfig
  /**
   * The agent that deployAsync and deploy run against.
   */
  val agent: DockerAgent

  /**
   * Deploys using the [config] on the [agent], building the needed images with the given [imageBuilder].
   * The container is created but not started: the caller starts it (after attaching, so no output is lost).
   */
  @ApiStatus.Internal
  fun deployAsync(imageBuilder: DockerImageBuilder<DockerImageBuilderResult>): CompletableFuture<DockerAgentApplication.ContainerUpdateResult>

  /**
   * Suspending variant of [deployAsync] that also starts the container.
   */
  suspend fun deploy(imageBuilder: DockerImageBuilder<DockerImageBuilderResult>): DockerAgentApplication.ContainerUpdateResult
}
