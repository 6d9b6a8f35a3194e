/*
 * A network seen by the agent: its docker-java model plus asynchronous connecting and
 * disconnecting of containers by ID, and deletion of the network itself.
 */
package com.intellij.docker.agent

import com.github.dockerjava.api.model.ContainerNetwork
import com.github.dockerjava.api.model.Network
import java.util.concurrent.CompletableFuture

interface DockerAgentNetwork : DockerAgentApplication {
  val network: Network

  fun connectContainer(containerId: String, config: ContainerNetwork?): CompletableFuture<Unit>
  fun disconnectContainer(containerId: String, force: Boolean = false): CompletableFuture<Unit>
  fun deleteNetwork(): CompletableFuture<Unit>
}
