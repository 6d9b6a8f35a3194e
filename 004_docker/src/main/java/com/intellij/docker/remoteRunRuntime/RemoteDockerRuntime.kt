package com.intellij.docker.remoteRunRuntime

import com.intellij.docker.agent.DockerAgentRepositoryConfig
import com.intellij.docker.DockerAgentConnector
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture

/**
 * An engine connection for remote runs of other plug-ins: one agent for one connection configuration,
 * connected on demand and disconnected when dropped.
 */
class RemoteDockerRuntime(val account: DockerCloudConfiguration, val project: Project?) {
  /**
   * Reading this before connect has finished throws; disconnect checks for that.
   */
  lateinit var agent: DockerAgent
    private set

  @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
  fun connect(scope: CoroutineScope): CompletableFuture<RemoteDockerRuntime> = scope.future {
    val agent = DockerAgentImpl(scope)
    DockerAgentConnector(account, agent).connect()
    // Assigned only after connect succeeds, so a failed connect leaves no agent and disconnect
    // does nothing.
    this@RemoteDockerRuntime.agent = agent
    this@RemoteDockerRuntime
  }

  /** The engine's volumes, read through the connected agent (blocking). */
  fun getVolumes(): List<DockerAgentVolume> = runBlockingMaybeCancellable { agent.obtainVolumes().getOrThrow().toList() }

  /** Pulls an image (`repository[:tag]`, latest when no tag) and waits for the pull to end. */
  @Throws(com.intellij.remoteServer.util.ServerRuntimeException::class)
  fun pullImage(imageReference: String) {
    // A colon counts as the tag separator only after the last slash: "host:5000/app" has no tag,
    // while "host:5000/app:1.0" splits into "host:5000/app" and "1.0".
    val tagAt = imageReference.lastIndexOf(':').takeIf { it > imageReference.lastIndexOf('/') }
    val config = if (tagAt == null) DockerAgentRepositoryConfig(imageReference, null)
    else DockerAgentRepositoryConfig(imageReference.substring(0, tagAt), imageReference.substring(tagAt + 1))
    com.intellij.docker.utils.RemoteDockerRuntimeUtil.executeAgentTask(agent.asyncPullImage(config))
  }

  fun disconnect() {
    // Does nothing when connect never finished.
    if (::agent.isInitialized) agent.disconnect()
  }
}
