/*
 * Passes the parsed option value, possibly null, to the create command as container name.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd

internal object DockerRunCliParserNameClosure : Function2<CreateContainerCmd, String?, Unit> {
  override fun invoke(cmd: CreateContainerCmd, value: String?) {
    cmd.withName(value)
  }
}
