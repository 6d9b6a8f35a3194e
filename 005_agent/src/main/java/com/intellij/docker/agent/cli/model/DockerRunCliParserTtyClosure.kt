/*
 * Passes the parsed Boolean flag, possibly null, to the create command's TTY setting.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd

internal object DockerRunCliParserTtyClosure : Function2<CreateContainerCmd, Boolean?, Unit> {
  override fun invoke(cmd: CreateContainerCmd, value: Boolean?) {
    cmd.withTty(value)
  }
}
