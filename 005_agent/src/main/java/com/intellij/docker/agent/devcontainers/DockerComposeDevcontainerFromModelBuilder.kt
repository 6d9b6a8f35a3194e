package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.docker.agent.util.MD5
import com.intellij.docker.agent.util.composeConfig
import java.nio.file.Files
import java.nio.file.Path

/**
 * Builds a dev container that is a service of compose files: an override file adds the dev container's labels,
 * environment, mounts, command and (with features) image to the service, `up` starts it, then the other services.
 */
class DockerComposeDevcontainerFromModelBuilder(
  config: DevcontainerBuildConfig,
  strategy: DevcontainerBuildStrategy,
) : DevcontainerFromModelBuilder(config, strategy) {
  private val model get() = config.devcontainerJsonModel
  private val service get() = model.dockerComposeService ?: error("devcontainer.json names no compose \"service\"")

  private fun composeFiles(devcontainerDir: Path) =
    model.dockerComposeFile.orEmpty().map { devcontainerDir.resolve(it).normalize().toString() }.ifEmpty { error("devcontainer.json names no \"dockerComposeFile\"") }

  private fun baseImageTag(devcontainerDir: Path) = "jb-devcontainer-compose-${MD5.getHash(devcontainerDir.toString() + service)}:latest"

  override suspend fun buildDevcontainer(agent: DockerAgent, devcontainerDir: Path, pathMapper: DockerAgentPathMapper): Devcontainer {
    val files = composeFiles(devcontainerDir)
    val overrideFile = writeOverride(devcontainerDir, serviceOverride(pathMapper))
    composeUp(agent, files + overrideFile.toString(), listOf(service), devcontainerDir, "--build")
    val container = OverrideContainerWaiter(agent, service, overrideFile.fileName.toString()).run()
    ComposeUpOtherServices(agent, files, devcontainerDir, this, service).run()
    return DockerComposeDevcontainer(container)
  }

  override suspend fun buildImage(agent: DockerAgent, devcontainerDir: Path): DockerAgentImage {
    val files = composeFiles(devcontainerDir)
    val image = composeConfig(agent.cliFacade.docker(), files, devcontainerDir.toString()).services[service]?.image
    if (image != null && agent.findImageByIdOrTag(image).getOrNull() != null) return agent.findImageByIdOrTag(image).getOrThrow()!!
    val tag = image ?: baseImageTag(devcontainerDir)
    val overrideFile = writeOverride(devcontainerDir, mapOf("image" to tag))
    composeRun(agent, files + overrideFile.toString(), devcontainerDir, listOf(if (image == null) "build" else "pull", service))
    return agent.findImageByIdOrTag(tag).getOrThrow() ?: error("Cannot find image $tag of service $service")
  }

  suspend fun composeUp(agent: DockerAgent, files: List<String>, services: Collection<String>, devcontainerDir: Path, vararg args: String) {
    composeRun(agent, files, devcontainerDir, listOf("up", "-d") + args + services)
  }

  private suspend fun composeRun(agent: DockerAgent, files: List<String>, devcontainerDir: Path, args: List<String>) {
    val result = agent.cliFacade.docker().execAsyncWithResult(listOf("compose") + files.flatMap { listOf("-f", it) } + args,
                                                              workDirectory = devcontainerDir.toString()).await()
    check(result.exitCode == 0) { "`docker compose ${args.joinToString(" ")}` failed: ${result.stdErr.joinToString("\n")}" }
  }

  /** The dev container's additions to its service. */
  private fun serviceOverride(pathMapper: DockerAgentPathMapper): Map<String, Any> = buildMap {
    put("labels", config.labels + ("com.intellij.devcontainer.compose.services" to model.dockerComposeRunServices.orEmpty().joinToString(",")))
    model.containerEnv?.let { put("environment", it) }
    val mounts = model.mounts.orEmpty() + listOfNotNull(model.workspaceMount)
    if (mounts.isNotEmpty()) put("volumes", mounts.map {
      mapOf("type" to it.type, "source" to (if (it.type == "bind") it.source?.let(pathMapper::mapPath) else it.source), "target" to it.target, "read_only" to it.readonly)
    })
    if (model.overrideCommand != false) {
      put("entrypoint", listOf("/bin/sh"))
      // Compose interpolates "$" in the file, so each one of the shell script is doubled.
      put("command", (config.overrideCommand ?: listOf("-c", "echo Container started\ntrap \"exit 0\" 15\nwhile sleep 1 & wait $!; do :; done", "-"))
        .map { it.replace("$", "$$") })
    }
    model.containerUser?.let { put("user", it) }
    model.build?.dockerfile?.let { dockerfile ->
      put("build", mapOf("context" to (model.build?.context ?: "."), "dockerfile" to dockerfile))
      put("image", "jb-devcontainer-compose-features-${MD5.getHash(dockerfile)}:latest")
    }
  }

  private fun writeOverride(devcontainerDir: Path, serviceOverride: Map<String, Any>): Path {
    val file = devcontainerDir.resolve("docker-compose.devcontainer.${MD5.getHash(devcontainerDir.toString() + service).take(8)}.yml")
    Files.writeString(file, ObjectMapper(YAMLFactory()).writeValueAsString(mapOf("services" to mapOf(service to serviceOverride))))
    return file
  }
}
