package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.command.InspectContainerResponse
import com.github.dockerjava.api.model.HostConfig

/**
 * A container's inspection: the create command that would make it again, its state, and the raw
 * answer.
 */
class DockerAgentContainerInfo(
  val inspection: CreateContainerCmd,
  val state: InspectContainerResponse.ContainerState?,
  val inspectResponse: InspectContainerResponse,
) {
  /**
   * An empty user is read as null, so callers treat it the same as unset.
   */
  val user: String? get() = inspectResponse.config?.user?.takeIf { it.isNotEmpty() }
  val hostConfig: HostConfig? get() = inspectResponse.hostConfig
  /**
   * An unknown state counts as not running.
   */
  val isRunning: Boolean get() = state?.running == true
}
