package com.intellij.docker.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `build` of the given services; `--pull` fetches newer base images first. */
class DockerComposeBuildCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeBuildCliBuilder>("build") {
  private var pull = false

  fun withPull(on: Boolean) = self.also { pull = on }

  override fun addCommandOptions(args: MutableList<String>) {
    // Off by default, so the build uses the base images already present unless the caller asks for
    // a pull.
    if (pull) args += "--pull"
  }
}
