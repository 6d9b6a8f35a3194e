/*
 * Sets the log driver type on the log config that getOrCreateLogConfig gives for the command.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.LogConfig
import org.apache.commons.cli.Option

class DockerRunCliParserLogDriverClosure internal constructor(option: Option) : CliParserBase.SingleValueHandler<CreateContainerCmd>(option) {
  // Only the drivers docker-java knows can be set.
  override fun handleEachValue(argument: String?) {
    // An unknown driver name yields null from fromValue, and that becomes an
    // IllegalOptionException carrying the option and the rejected value.
    val type = LogConfig.LoggingType.fromValue(argument) ?: throw CliParserBase.IllegalOptionException(option, argument)
    DockerRunCliParser.getOrCreateLogConfig(cmd).setType(type)
  }
}
