/*
 * Converts each parsed ulimit into an API Ulimit, keeping its name, soft and hard limits, and sets
 * the resulting list on the host config that DockerRunCliParser.findOrCreateHostConfig returns for
 * the command.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Ulimit
import org.apache.commons.cli.Option

class DockerRunCliParserUlimitClosure internal constructor(option: Option) : DockerRunCliParserBase.UlimitOptionHandler<CreateContainerCmd>(option) {
  override fun handleUlimits(limits: List<DockerRunCliParserBase.UlimitOptionHandler.CliUlimit>) {
    DockerRunCliParser.findOrCreateHostConfig(cmd).withUlimits(limits.map(::toApiLimit).toList())
  }

  private fun toApiLimit(limit: DockerRunCliParserBase.UlimitOptionHandler.CliUlimit) = Ulimit(limit.name, limit.soft, limit.hard)
}
