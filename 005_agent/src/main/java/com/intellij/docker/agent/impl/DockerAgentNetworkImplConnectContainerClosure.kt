/*
 * Connects one container to the wrapped network through docker-java, adding per-container network
 * settings only when supplied, and returns Unit once the command has run on the IO dispatcher.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.model.ContainerNetwork
import com.intellij.docker.agent.util.execOnIO

internal class DockerAgentNetworkImplConnectContainerClosure(
  private val networkImpl: DockerAgentNetworkImpl,
  private val containerId: String,
  private val config: ContainerNetwork?,
) : ApiTask.Computation<Any> {
  override suspend fun run(): Any {
    val command = networkImpl.client.connectToNetworkCmd()
      .withNetworkId(networkImpl.network.id)
      .withContainerId(containerId)

    if (config != null) {
      command.withContainerNetwork(config)
    }

    command.execOnIO()
    return Unit
  }
}
