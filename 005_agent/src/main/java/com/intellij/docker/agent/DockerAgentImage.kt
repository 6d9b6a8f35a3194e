/*
 * An engine image seen by the agent: its docker-java model, environment, user and platform, with
 * asynchronous pushing to a repository and deletion.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.model.Image
import java.util.concurrent.CompletableFuture

interface DockerAgentImage : DockerAgentApplication {
  val image: Image
  val env: Map<String, String>
  val user: String?
  val arch: String?
  val os: String?

  val imageId: String
  val imageRepoTags: Array<String>

  suspend fun pushImage(config: DockerAgentRepositoryConfig, callback: DockerAgentProgressCallback): OngoingProcess
  fun deleteImage(): CompletableFuture<Unit>
}
