package com.intellij.docker.agent.devcontainers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun Devcontainer.uploadConfigFile(model: DevcontainerJsonModel) {
  // The first constructor argument is passed as null; only attach command, forwarded ports and
  // customizations come from the model.
  val containerConfig = Devcontainer.Config(
    null,
    postAttachCommand = model.postAttachCommand,
    forwardPorts = model.associateForwardPortsWithAttributes(),
    customizations = model.customizations
  )
  val container = agentContainer
  val containerConfigJson = withContext(Dispatchers.IO) {
    // JSON encoding and byte conversion run on the IO dispatcher; the caller's dispatcher is left
    // free.
    Devcontainer.Config.encodeToString(containerConfig).toByteArray()
  }
  container.copyContentToContainer(containerConfigJson, "/.jbdevcontainer/config/JetBrains/host-config.json")
}
