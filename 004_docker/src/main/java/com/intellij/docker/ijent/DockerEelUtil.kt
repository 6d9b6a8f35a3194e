/*
 * Finds a container on a Docker remote server by short identifier, either a plain container id or
 * a devcontainer id. Both lookups share one helper, which gets a connected agent from the
 * application-level DockerEelProviderService, lists the agent's containers and keeps the one
 * match.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.devcontainerId
import com.intellij.docker.agent.util.ShortId
import com.intellij.docker.ijent.DockerEelPathFormat.ContainerIdentifier
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.application

/**
 * Key under which DockerEelProviderService caches the agent in the configuration's user data.
 */
val AGENT_KEY: Key<DockerAgent> = Key.create("com.intellij.docker.agent")

val Devcontainer.eelIdentifier: ContainerIdentifier.DevcontainerId
  get() = ContainerIdentifier.DevcontainerId(ShortId(devcontainerId))

val DockerAgentContainer.eelIdentifier: ContainerIdentifier.Id
  get() = ContainerIdentifier.Id(ShortId(containerId))

private suspend fun RemoteServer<DockerCloudConfiguration>.getContainerBy(
  predicate: (DockerAgentContainer) -> Boolean,
): DockerAgentContainer? {
  val service = application.service<DockerEelProviderService>()
  val config = configuration
  val agent = service.getOrCreateAgent(config)
  // A failed listing is thrown by getOrThrow; singleOrNull gives null when no container or more
  // than one container matches.
  return agent.obtainContainers().getOrThrow().singleOrNull(predicate)
}

suspend fun getDevcontainerById(
  server: RemoteServer<DockerCloudConfiguration>,
  devcontainerId: ContainerIdentifier.DevcontainerId,
): DockerAgentContainer? {
  // A container that is not a devcontainer yields null here, so it never matches.
  return server.getContainerBy { container ->
    Devcontainer.asDevcontainer(container)?.eelIdentifier == devcontainerId
  }
}

suspend fun getContainerById(
  server: RemoteServer<DockerCloudConfiguration>,
  containerId: ContainerIdentifier.Id,
): DockerAgentContainer? {
  return server.getContainerBy { container ->
    containerId == container.eelIdentifier
  }
}
