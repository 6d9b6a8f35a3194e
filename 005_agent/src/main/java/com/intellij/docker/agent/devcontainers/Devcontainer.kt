package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.model.DevcontainerProperties
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommandAsRoot
import com.intellij.docker.agent.util.defaultJsonMapper
import org.slf4j.LoggerFactory

/**
 * Shared by the whole package, so warnings from every dev container file appear under this class.
 */
internal val logger = LoggerFactory.getLogger(Devcontainer::class.java)

/** The workspace folder inside the container (its `WORKSPACE_PATH_LABEL` label). */
fun Devcontainer.getWorkspacePath(): String =
  agentContainer.containerLabels[Devcontainer.WORKSPACE_PATH_LABEL] ?: error("Container ${agentContainer.containerId} has no workspace label")

/** Rewrites the IDE's config file inside the container with what [modifier] makes of the current one. */
suspend fun Devcontainer.modifyConfigFile(modifier: (Devcontainer.Config) -> Devcontainer.Config) {
  // Reads the whole file, applies the modifier and writes the whole file back. If the current file
  // cannot be read, it fails before anything is written.
  agentContainer.copyContentToContainer(Devcontainer.Config.encodeToString(modifier(readConfig())).toByteArray(), Devcontainer.CONFIG_PATH)
}

/** The IDE's config file inside the container (host-config.json). */
suspend fun Devcontainer.readConfig(): Devcontainer.Config =
  Devcontainer.Config.decodeFromString(readFile(Devcontainer.CONFIG_PATH) ?: error("Cannot read ${Devcontainer.CONFIG_PATH}"))

/** The connection parameters stored in the container's config file; null when none were stored. */
suspend fun Devcontainer.getConnectionParams(): Map<String, String>? = readConfig().connectionParams

/**
 * A container created from devcontainer.json, known by its labels; the JSON model it was built from stays readable
 * inside it (label `com.intellij.devcontainer.json.path`).
 */
abstract class Devcontainer(val agentContainer: DockerAgentContainer) {
  val agent: DockerAgent get() = agentContainer.agent

  val presentableName: String? get() = agentContainer.presentableName?.removePrefix("/")

  /**
   * Starts the container only; start() adds postStartCommand after it.
   */
  protected abstract suspend fun doStart()
  abstract suspend fun stop()
  abstract suspend fun delete()
  abstract suspend fun performShutdown(shutdownAction: DevcontainerProperties.ShutdownAction?)

  /** Starts the container, then runs postStartCommand of its current devcontainer.json. */
  suspend fun start() {
    // The container must be running first, since postStartCommand is run by exec inside it.
    doStart()
    // With no readable devcontainer.json, the start still succeeds and simply skips
    // postStartCommand.
    val dynamicModel = currentDynamicModel() ?: return
    dynamicModel.postStartCommand?.executeIn(this, DevcontainerStartClosure2(dynamicModel))
  }

  /** devcontainer.json as it is now inside the container; null when it can't be read. */
  suspend fun currentDynamicModel(): DevcontainerJsonFileDynamicProperties? {
    // A container without the label keeps no model to read.
    val path = agentContainer.containerLabels[JSON_PATH_LABEL] ?: return null
    val text = readFile(path) ?: return null
    // A malformed file only logs a warning and gives null, so start and shutdown go on without the
    // model.
    return runCatching { DevcontainerJsonModel.mapper.readValue(text, DevcontainerJsonFileDynamicProperties::class.java) }
      .onFailure { logger.warn("Cannot read $path of ${agentContainer.containerId}", it) }.getOrNull()
  }

  /**
   * The file is read with `cat` as root, so permissions inside the container don't matter. A
   * non-zero exit, such as a missing file, gives null.
   */
  internal suspend fun readFile(path: String): String? {
    val result = agentContainer.execCommandAsRoot("cat", path).await()
    return if (result.exitCode == 0) result.stdOut.joinToString("\n") else null
  }

  /** What the IDE side reads from the container: connection parameters, attach command, forwarded ports, customizations. */
  @JsonIgnoreProperties(ignoreUnknown = true)
  data class Config(
    val connectionParams: Map<String, String>? = null,
    val postAttachCommand: DevcontainerLifecycleCommand? = null,
    val forwardPorts: Map<String, JsonNode?>? = null,
    val customizations: JsonNode? = null,
  ) {
    companion object {
      fun encodeToString(config: Config): String = defaultJsonMapper.writeValueAsString(config)
      /**
       * Config ignores unknown fields, so extra keys in the file don't break reading.
       */
      fun decodeFromString(text: String): Config = defaultJsonMapper.readValue(text, Config::class.java)
    }
  }

  companion object {
    const val WORKSPACE_PATH_LABEL: String = "com.intellij.devcontainer.workspace.path"
    const val JSON_PATH_LABEL: String = "com.intellij.devcontainer.json.path"
    const val COMPOSE_SERVICE_LABEL: String = "com.docker.compose.service"
    const val CONFIG_PATH: String = "/.jbdevcontainer/config/JetBrains/host-config.json"

    /** The container as a dev container (a compose one when compose made it), or null when it isn't one. */
    fun asDevcontainer(container: DockerAgentContainer): Devcontainer? {
      val labels = container.containerLabels
      // The workspace label is the only marker of a dev container. The compose service label then
      // picks the compose variant.
      if (WORKSPACE_PATH_LABEL !in labels) return null
      return if (COMPOSE_SERVICE_LABEL in labels) DockerComposeDevcontainer(container) else DockerDevcontainer(container)
    }
  }
}

/** Runs the `shutdownAction` of the container's current devcontainer.json (the container stops unless it says `none`). */
suspend fun performShutdownAction(devcontainer: Devcontainer) {
  // When the model cannot be read, the shutdown action is null.
  devcontainer.performShutdown(devcontainer.currentDynamicModel()?.shutdownAction)
}
