package com.intellij.docker.agent.cli.model

import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerVolumeBinding

/**
 * The `docker run` command a run configuration stands for, shown as its command preview: one option (with its values)
 * per line, then the image and the command.
 */
class DockerRunCliBuilder(private val imageTag: String) {
  private val options = ArrayList<String>()
  private var entryPoint = ""
  private var command = ""
  private var publishAllPorts = false
  private var attach = false
  private var containerName = ""
  private var pullImage: DockerAgentDeploymentConfig.PullImage? = null
  private var customOptions: ParsedCliOptions? = null

  fun setEntryPoint(entryPoint: String) { this.entryPoint = entryPoint }
  fun setCommand(command: String) { this.command = command }
  fun setPublishAllPorts() { publishAllPorts = true }
  fun setAttachToContainer() { attach = true }
  fun setContainerTag(name: String) { containerName = name }
  fun setPullImage(pullImage: DockerAgentDeploymentConfig.PullImage) { this.pullImage = pullImage }
  fun setCustomRunOptions(options: ParsedCliOptions) { customOptions = options }

  fun addPublishedPorts(bindings: List<DockerPortBinding>) {
    for (it in bindings) {
      // The host part is "ip:port", "ip", "port" or empty, and a blank ip counts as absent.
      val host = listOfNotNull(it.hostIp?.takeIf { ip -> ip.isNotBlank() }, it.hostPort?.toString()).joinToString(":")
      options += "-p " + (if (host.isEmpty()) "" else "$host:") + it.containerPort + (if (it.protocol == "tcp") "" else "/${it.protocol}")
    }
  }

  fun addVolume(binding: DockerVolumeBinding) {
    // A blank host path leaves only the container path. For example, "/h" and "/c" read-only give
    // "-v /h:/c:ro", and no host path gives "-v /c".
    options += "-v " + listOfNotNull(binding.hostPath?.takeIf { it.isNotBlank() }, binding.containerPath).joinToString(":") +
               if (binding.isReadOnly) ":ro" else ""
  }

  fun addEnvVar(name: String, value: String) { options += "-e $name=$value" }

  /** The lines of the command; [afterOtherCommand] when it runs after another command of the preview (the build). */
  fun buildPreviewLines(afterOtherCommand: Boolean): List<String> = buildList {
    add(if (afterOtherCommand) "&& docker run" else "docker run")
    pullImage?.let { add("--pull=${it.name.lowercase()}") }
    // Unless attach was asked for, the preview runs the container detached.
    if (!attach) add("-d")
    if (publishAllPorts) add("-P")
    if (entryPoint.isNotBlank()) add("--entrypoint $entryPoint")
    addAll(options)
    if (containerName.isNotBlank()) add("--name $containerName")
    // Custom options come after the generated ones but before the image, because anything after
    // the image would be read as the command.
    customOptions?.let { addAll(it.groupByOptions()) }
    add(imageTag)
    if (command.isNotBlank()) add(command)
  }
}

/** Options typed into a configuration, split into arguments and accepted by the option parser. */
class ParsedCliOptions(val arguments: List<String>) {
  /** The arguments one option per item: each option with the values that follow it ("-e A=1", "--rm"). */
  fun groupByOptions(): List<String> = arguments.fold(ArrayList()) { lines, arg ->
    lines.apply { if (arg.startsWith("-") || isEmpty()) add(arg) else set(lastIndex, last() + " " + arg) }
  }
}
