/*
 * Controls a Compose-based devcontainer by running docker compose commands through the agent's
 * CLI, using compose data read from the agent container. Start and stop try compose first and fall
 * back to acting on the single container if that fails. Deletion also has fallbacks: a
 * compose-wide removal falls back to deleteOnlyDevcontainer, which in turn falls back to deleting
 * the container.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.model.DevcontainerProperties
import com.intellij.docker.agent.util.getComposeData
import com.intellij.docker.agent.util.safeCatching
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await
import org.slf4j.LoggerFactory

internal class DockerComposeDevcontainer constructor(agentContainer: DockerAgentContainer) : Devcontainer(agentContainer) {
  override suspend fun doStart() {
    // Any failure caught by safeCatching is logged, and the lone container is started instead, so
    // start still happens without compose.
    safeCatching {
      compose("start")
    }.onFailure {
      logger.warn("Cannot start compose devcontainer, fallback to container start", it)
      agentContainer.startContainer().await()
    }
  }

  override suspend fun stop() {
    safeCatching {
      compose("stop")
    }.onFailure {
      logger.warn("Cannot stop compose devcontainer, fallback to container stop", it)
      agentContainer.stopContainer().await()
    }
  }

  suspend fun deleteOnlyDevcontainer() {
    val cli = agent.cliFacade.docker()
    val composeData = getComposeData()
    // Compose data and the CLI are fetched before safeCatching, so a missing-compose-data
    // IllegalStateException propagates instead of reaching the fallback.
    safeCatching(DockerComposeDevcontainerDeleteOnlyDevcontainerClosure2(composeData, cli)).onFailure {
      agentContainer.deleteContainer().await()
    }
  }

  override suspend fun delete() {
    val cli = agent.cliFacade.docker()
    val composeData = getComposeData()
    safeCatching(DockerComposeDevcontainerDeleteClosure2(composeData, cli)).onFailure {
      // Compose removal failed, remove only the devcontainer itself
      deleteOnlyDevcontainer()
    }
  }

  override suspend fun performShutdown(shutdownAction: DevcontainerProperties.ShutdownAction?) {
    when (shutdownAction) {
      DevcontainerProperties.ShutdownAction.stopContainer -> agentContainer.stopContainer().await()
      // A null shutdown action takes the stopCompose path, so stop() runs compose stop with its
      // container fallback.
      DevcontainerProperties.ShutdownAction.stopCompose, null -> stop()
      DevcontainerProperties.ShutdownAction.none -> Unit //Does Nothing
    }
  }

  private suspend fun compose(command: String, vararg args: String) {
    val cli = agent.cliFacade.docker()
    val composeData = getComposeData()
    val service = composeData.service

    // The services passed to the command are computed from the devcontainer's own service and
    // composeRunServices().
    val services = computeComposeServicesForRun(service, composeRunServices())

    // The command runs on Dispatchers.IO, keeping the blocking CLI call off the caller's
    // dispatcher.
    withContext(Dispatchers.IO, DockerComposeDevcontainerComposeClosure2(composeData, cli, command, args, services))
  }

  /**
   * Every compose path depends on this; without compose data it throws rather than continuing.
   */
  private fun getComposeData() = agentContainer.getComposeData()
                                 ?: throw IllegalStateException("Compose devcontainer is not valid")

  companion object {
    private val logger = LoggerFactory.getLogger(DockerComposeDevcontainer::class.java)
  }
}
