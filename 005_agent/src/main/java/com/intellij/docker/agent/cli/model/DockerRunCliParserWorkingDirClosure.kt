/*
 * Passes the parsed option value, possibly null, to the create command as working directory.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd

internal object DockerRunCliParserWorkingDirClosure : Function2<CreateContainerCmd, String?, Unit> {
  override fun invoke(cmd: CreateContainerCmd, value: String?) {
    cmd.withWorkingDir(value)
  }
}
