/*
 * Passes the parsed option value, possibly null, to the create command as its user.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd

internal object DockerRunCliParserUserClosure : Function2<CreateContainerCmd, String?, Unit> {
  override fun invoke(cmd: CreateContainerCmd, value: String?) {
    cmd.withUser(value)
  }
}
