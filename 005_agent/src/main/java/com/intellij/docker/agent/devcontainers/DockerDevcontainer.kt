/*
 * Maps devcontainer start, stop and delete directly onto a single Docker container, suspending
 * until each container future completes.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.model.DevcontainerProperties
import kotlinx.coroutines.future.await

class DockerDevcontainer(agentContainer: DockerAgentContainer) :
  Devcontainer(agentContainer) {

  override suspend fun doStart() {
    this.agentContainer.startContainer().await()
  }

  override suspend fun stop() {
    agentContainer.stopContainer().await()
  }

  override suspend fun delete() {
    agentContainer.deleteContainer().await()
  }

  override suspend fun performShutdown(shutdownAction: DevcontainerProperties.ShutdownAction?) {
    // A null action is not none, so a null action also stops the container.
    if (shutdownAction != DevcontainerProperties.ShutdownAction.none) {
      stop()
    }
  }
}
