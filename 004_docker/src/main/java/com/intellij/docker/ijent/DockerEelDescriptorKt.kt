/*
 * Extension functions linking Docker objects to descriptors and back. A container or devcontainer
 * plus its server yields a descriptor whose root path is built from the eelIdentifier and the
 * server's effective API URL. tryFindDockerServer reverses this by matching the stored endpoint
 * against the known servers.
 */
@file:JvmName("DockerEelDescriptorKt")

package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudConfiguration.Companion.effectiveApiUrl
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.utils.getDockerServers
import com.intellij.docker.utils.getOrCreateDockerLocalServer
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun DockerAgentContainer.getEelDescriptor(server: RemoteServer<DockerCloudConfiguration>): DockerContainerEelDescriptor {
  val presentation = DockerEelPathFormat.Standard()
  return DockerContainerEelDescriptor(
    presentation.buildRootPath(
      eelIdentifier,
      server.configuration.effectiveApiUrl(),
    ),
  )
}

@ApiStatus.Internal
fun Devcontainer.getEelDescriptor(server: RemoteServer<DockerCloudConfiguration>): DockerDevcontainerEelDescriptor {
  // Differs from the container version only in the path format and the descriptor type.
  val presentation = DockerEelPathFormat.Devcontainer()
  return DockerDevcontainerEelDescriptor(
    presentation.buildRootPath(
      eelIdentifier,
      server.configuration.effectiveApiUrl(),
    ),
  )
}


@ApiStatus.Internal
fun DockerEelDescriptor.tryFindDockerServer(): RemoteServer<DockerCloudConfiguration>? {
  // A descriptor without an endpoint cannot be tied to any server, so the function returns null.
  val dockerEndpoint = endpoint ?: return null
  // Adds the local server, creating it if needed; toSet drops it when it is already listed. If
  // several servers match, the first one wins.
  val existingServers = (getDockerServers() + getOrCreateDockerLocalServer()).toSet()
  return existingServers.firstOrNull { it.configuration.effectiveApiUrl() == dockerEndpoint }
}
