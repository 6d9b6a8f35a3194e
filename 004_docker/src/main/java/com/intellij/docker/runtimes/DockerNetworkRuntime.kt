/*
 * Exposes a Docker network held by an agent object as a runtime on top of the physical-runtime
 * base. The network and id are read through the current agent object on every access, so replacing
 * that object changes what they return. Subclasses supply the predefined flag and the asynchronous
 * delete, connect and disconnect operations.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.model.ContainerNetwork
import com.github.dockerjava.api.model.Network
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.runtimes.presentation.DockerNetworkRuntimePresentationInterface
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

abstract class DockerNetworkRuntime(context: DockerRuntimeContext, agentApplication: DockerAgentNetwork, project: Project) :
  DockerPhysicalRuntime<DockerAgentNetwork>(context, project), DockerNetworkRuntimePresentationInterface {

  /**
   * The agent object can be replaced within the module, and volatile makes the new reference
   * visible to other threads that then read network or id.
   */
  @Volatile
  override var agentApplication: DockerAgentNetwork = agentApplication
    internal set

  val network: Network
    get() = agentApplication.network

  override val id: String
    get() = network.id

  abstract val isPredefined: Boolean
  abstract fun deleteNetwork(): CompletableFuture<Unit>
  abstract fun connectContainer(containerId: String, config: ContainerNetwork? = null): CompletableFuture<Unit>
  abstract fun disconnectContainer(containerId: String): CompletableFuture<Unit>
}
