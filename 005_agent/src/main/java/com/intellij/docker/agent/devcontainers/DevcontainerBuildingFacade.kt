package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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

/** Builds a dev container from a build strategy and runs its lifecycle commands. */
object DevcontainerBuildingFacade {
  const val DEVCONTAINER_ID_LABEL: String = "com.intellij.devcontainer.id"

  /**
   * Takes the build context of [strategy], builds the image and the container, writes the IDE's config into it,
   * then runs the lifecycle commands in [scope]; returns once the container is initialized as `waitFor` asks.
   */
  suspend fun buildDevcontainer(
    agent: DockerAgent,
    strategy: DevcontainerBuildStrategy,
    pathMapper: DockerAgentPathMapper,
    scope: CoroutineScope,
  ): Devcontainer {
    val (id, context) = strategy.provideInitialBuildContext()
    val config = context.config.appendLabels(DEVCONTAINER_ID_LABEL to id)
    val builder = if (config.devcontainerJsonModel.dockerComposeFile != null) DockerComposeDevcontainerFromModelBuilder(config, strategy)
                  else DockerDevcontainerFromModelBuilder(config, strategy)
    val devcontainer = builder.build(agent, context.modelPath, pathMapper)
    val model = config.devcontainerJsonModel
    devcontainer.uploadConfigFile(model)
    val initialized = CompletableDeferred<Unit>()
    val lifecycleCommands = DevcontainerBuildingFacadeBuildDevcontainerClosure2x5(devcontainer, model, initialized)
    val lifecycle = scope.async { lifecycleCommands(this) }
    initialized.await()
    if (lifecycle.isCompleted) lifecycle.await()
    return devcontainer
  }
}
