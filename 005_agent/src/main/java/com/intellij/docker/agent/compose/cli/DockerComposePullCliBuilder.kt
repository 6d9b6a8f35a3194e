package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `pull` of the given services (all of the project when none is given). */
class DockerComposePullCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposePullCliBuilder>("pull") {
  /**
   * pull adds no options of its own.
   */
  override fun addCommandOptions(args: MutableList<String>) {}
}
