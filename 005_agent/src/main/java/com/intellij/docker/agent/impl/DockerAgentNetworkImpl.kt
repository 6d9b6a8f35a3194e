/*
 * Wraps one engine network listing as an agent object whose names come from that listing. Connect,
 * disconnect and delete each run as an API task through the context, and their future completes
 * when the engine call returns. Inspection asks the engine again by network id instead of reusing
 * the stored listing.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.model.ContainerNetwork
import com.github.dockerjava.api.model.Network
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.DockerAgentNetwork
import com.intellij.docker.agent.util.execOnIO
import java.util.concurrent.CompletableFuture

class DockerAgentNetworkImpl(context: DockerAgentContext, override val network: Network) :
  DockerAgentApplicationBase(context), DockerAgentNetwork {
  override val presentableName: String get() = network.name
  override val uniqueName: String get() = network.id

  override suspend fun callDockerJavaInspection(): Any = client.inspectNetworkCmd().withNetworkId(network.id).execOnIO()

  /**
   * The empty thenApply drops the task's own result, so callers only learn whether the connect
   * completed or failed.
   */
  override fun connectContainer(containerId: String, config: ContainerNetwork?): CompletableFuture<Unit> =
    context.promiseApiTask(DockerAgentNetworkImplConnectContainerClosure(this, containerId, config)).thenApply { }

  override fun disconnectContainer(containerId: String, force: Boolean): CompletableFuture<Unit> =
    context.promiseApiTask(object : ApiTask.Computation<Unit> {
      override suspend fun run() {
        client.disconnectFromNetworkCmd().withNetworkId(network.id).withContainerId(containerId).withForce(force).execOnIO()
      }
    })

  override fun deleteNetwork(): CompletableFuture<Unit> = context.promiseApiTask(object : ApiTask.Computation<Unit> {
    override suspend fun run() {
      client.removeNetworkCmd(network.id).execOnIO()
    }
  })
}
