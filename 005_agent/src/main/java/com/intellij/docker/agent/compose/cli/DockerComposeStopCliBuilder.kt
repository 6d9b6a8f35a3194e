package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `stop` of the given services (all of the project when none is given). */
class DockerComposeStopCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeStopCliBuilder>("stop") {
  /**
   * stop adds no options of its own.
   */
  override fun addCommandOptions(args: MutableList<String>) {}
}
