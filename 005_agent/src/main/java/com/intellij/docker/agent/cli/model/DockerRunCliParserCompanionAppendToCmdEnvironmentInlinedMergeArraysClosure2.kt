/*
 * Returns the command's current env array unchanged; it may be null, which the nullable return
 * type allows.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd

// The environment the command already has.
internal class DockerRunCliParserCompanionAppendToCmdEnvironmentInlinedMergeArraysClosure2 : (CreateContainerCmd) -> Array<out String>? {
  override fun invoke(cmd: CreateContainerCmd): Array<out String>? = cmd.env
}
