/*
 * Writes each network value as the host config's network mode; because withNetworkMode replaces
 * the field, a later value overrides an earlier one.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import org.apache.commons.cli.Option

class DockerRunCliParserNetworkClosure internal constructor(option: Option) : CliParserBase.EachValueHandler<CreateContainerCmd>(
  option, { cmd, network -> DockerRunCliParser.findOrCreateHostConfig(cmd).withNetworkMode(network) })
