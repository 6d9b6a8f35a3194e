/*
 * A volume seen by the agent: its inspect response and an asynchronous delete.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.command.InspectVolumeResponse
import java.util.concurrent.CompletableFuture

interface DockerAgentVolume : DockerAgentApplication {
  val volume: InspectVolumeResponse

  fun deleteVolume(): CompletableFuture<Unit>
}
