package com.intellij.docker.agent

import java.util.concurrent.CompletableFuture

/**
 * An engine object (container, image, volume, network) as seen through an agent.
 */
interface DockerAgentApplication {
  val agent: DockerAgent
  /**
   * May be null; uniqueName is always set.
   */
  val presentableName: String?
  val uniqueName: String

  /** The engine's inspect answer as pretty-printed JSON. */
  fun inspectJson(): CompletableFuture<String>

  /**
   * Subtypes narrow the result to the matching docker-java inspect response.
   */
  suspend fun callDockerJavaInspection(): Any

  /** What a deployment produced: the built or found image and the container created from it, if any. */
  class ContainerUpdateResult(val imageId: String, val createdAgentContainer: DockerAgentContainer?, val agentImage: DockerAgentImage? = null)
}
