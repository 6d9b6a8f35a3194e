/*
 * Reads container details through docker-java and turns Docker container events into the agent's
 * tracked container state. Inspection runs the inspect command via execOnIO and bundles the
 * derived create-command config, the reported state and the raw response. applyContainerEvent
 * computes the next state from the current one and the event, without side effects.
 */
@file:JvmName("DockerAgentContainerImplKt")

package com.intellij.docker.agent.impl

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.model.Container
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentContainerState
import com.intellij.docker.agent.DockerAgentContainerState.Exited
import com.intellij.docker.agent.DockerAgentContainerState.Gone
import com.intellij.docker.agent.DockerAgentContainerState.Paused
import com.intellij.docker.agent.DockerAgentContainerState.Running
import com.intellij.docker.agent.DockerAgentContainerState.Transient
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.toContainerCmdConfig

suspend fun DockerAgentContainer.inspect(): DockerAgentContainerInfo {
  return agent.dockerClient.inspectContainer(container)
}

suspend fun DockerClient.inspectContainer(container: Container): DockerAgentContainerInfo {
  // Only the container id is used for the lookup.
  val cmd = inspectContainerCmd(container.id)
  val inspectResponse = cmd.execOnIO()
  // The whole response is kept alongside the config converted from it, so callers have both.
  val inspection = inspectResponse.toContainerCmdConfig()
  val state = inspectResponse.state
  return DockerAgentContainerInfo(inspection, state, inspectResponse)
}

/**
 * Kill yields Transient.Stopping, and a later Die or Stop then gives Exited. Example: Unhealthy on
 * Paused stays Paused, while on Running.Plain it becomes Running.Unhealthy; unmatched events keep
 * the current state.
 */
fun DockerAgentContainerState.applyContainerEvent(event: DockerEvent.Container): DockerAgentContainerState = when (event) {
  is DockerEvent.Container.Start -> Running.Plain
  // Health events only apply to a running container or one in an unknown state
  is DockerEvent.Container.Healthy -> if (this is Running || this == DockerAgentContainerState.Transient.Unknown) Running.Healthy else this
  is DockerEvent.Container.Unhealthy -> if (this is Running || this == DockerAgentContainerState.Transient.Unknown) Running.Unhealthy else this
  // Pause applies regardless of the last reflected state
  is DockerEvent.Container.Pause -> Paused
  is DockerEvent.Container.Unpause -> Running.Plain
  // Restart is assumed to go to running
  is DockerEvent.Container.Restart -> Running.Plain
  is DockerEvent.Container.Kill -> Transient.Stopping
  is DockerEvent.Container.Die, is DockerEvent.Container.Stop ->
    Exited
  is DockerEvent.Container.Destroy -> Gone
  is DockerEvent.Container.Create -> DockerAgentContainerState.Created

  else -> this
}
