/*
 * Writes the boolean init value, true or false, to the init flag of the host config that
 * findOrCreateHostConfig gives for the command.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import org.apache.commons.cli.Option

class DockerRunCliParserInitClosure internal constructor(option: Option) : CliParserBase.BooleanOptionHandler<CreateContainerCmd>(option) {
  override fun handleValue(value: Boolean) {
    DockerRunCliParser.findOrCreateHostConfig(cmd).withInit(value)
  }
}
