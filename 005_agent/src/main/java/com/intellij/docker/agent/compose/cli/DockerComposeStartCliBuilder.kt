package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `start` of the given services (all of the project when none is given). */
class DockerComposeStartCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeStartCliBuilder>("start") {
  /**
   * start adds no options of its own.
   */
  override fun addCommandOptions(args: MutableList<String>) {}
}
