package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `restart` of the given services (all of the project when none is given). */
class DockerComposeRestartCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeRestartCliBuilder>("restart") {
  /**
   * restart adds no options of its own.
   */
  override fun addCommandOptions(args: MutableList<String>) {}
}
