/*
 * Collects the service, command words and the --rm and --detach switches for compose run; the
 * switches go to command options and the words to trailing arguments.
 */
package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `run SERVICE CMD...` in a new container of the service. */
class DockerComposeRunCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeRunCliBuilder>("run") {
  private val cmd = ArrayList<String>()
  private var remove = false
  private var detached = false

  /**
   * Replaces rather than adds, so the services list holds only the last service given.
   */
  fun withService(service: String) = self.also { services.clear(); services += service }
  /**
   * The array's elements are copied into the list, so later changes to the caller's array do not
   * reach the builder.
   */
  fun withCmd(cmd: Array<String>) = self.also { this.cmd.clear(); this.cmd.addAll(cmd) }
  fun withRemove(on: Boolean) = self.also { remove = on }
  fun withDetached(on: Boolean) = self.also { detached = on }

  override fun addCommandOptions(args: MutableList<String>) {
    if (remove) args += "--rm"
    if (detached) args += "--detach"
  }

  override fun addTrailingArguments(args: MutableList<String>) { args += cmd }
}
