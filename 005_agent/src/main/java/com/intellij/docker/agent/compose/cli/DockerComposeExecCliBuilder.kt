/*
 * Builds compose exec arguments from one service, kept in the base's services list, and the
 * command words, which addTrailingArguments emits.
 */
package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `exec SERVICE CMD...` in the service's running container. */
class DockerComposeExecCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeExecCliBuilder>("exec") {
  private val cmd = ArrayList<String>()

  /**
   * Clearing first keeps exactly one service, because exec targets a single service; a second call
   * replaces the first.
   */
  fun withService(service: String) = self.also { services.clear(); services += service }
  fun withCmd(cmd: Array<String>) = self.also { this.cmd.clear(); this.cmd.addAll(cmd) }

  override fun addCommandOptions(args: MutableList<String>) {}
  override fun addTrailingArguments(args: MutableList<String>) { args += cmd }
}
