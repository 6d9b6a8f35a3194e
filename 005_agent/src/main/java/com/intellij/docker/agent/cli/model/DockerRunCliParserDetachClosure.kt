package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import org.apache.commons.cli.Option

class DockerRunCliParserDetachClosure internal constructor(option: Option) : CliParserBase.BooleanOptionHandler<CreateContainerCmd>(option) {
  // A detached container has none of its streams attached.
  override fun handleValue(value: Boolean) {
    // False leaves the attach settings as other options set them.
    if (value) cmd.withAttachStdin(false).withAttachStdout(false).withAttachStderr(false)
  }
}
