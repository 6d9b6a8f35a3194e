package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `rm`: removes the services' stopped containers; `--stop` stops them first, `--force` asks no confirmation. */
class DockerComposeRmCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeRmCliBuilder>("rm") {
  private var stop = false
  private var force = false

  fun withStop(on: Boolean) = self.also { stop = on }
  fun withForce(on: Boolean) = self.also { force = on }

  /**
   * Both are off by default, so a plain rm adds no options.
   */
  override fun addCommandOptions(args: MutableList<String>) {
    if (stop) args += "--stop"
    if (force) args += "--force"
  }
}
