/*
 * Hands a finished list of environment entries to a create-container command's withEnv, with no
 * filtering or reordering of its own.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd

// Stores the merged environment.
internal class DockerRunCliParserCompanionAppendToCmdEnvironmentInlinedMergeArraysClosure3 : (CreateContainerCmd, List<String>) -> Unit {
  override fun invoke(cmd: CreateContainerCmd, env: List<String>) {
    cmd.withEnv(env)
  }
}
