package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.BuildImageCmd
import org.apache.commons.cli.Option

/**
 * Binds only the build flags that map directly onto a BuildImageCmd setter. The Option objects
 * come from the caller, so flag names and short forms are not defined here.
 */
object DockerBuildCliParser : DockerGeneratorCliParser<BuildImageCmd>() {
  override fun noCache(option: Option): CliParserBase.BooleanOptionHandler<BuildImageCmd> {
    return CliParserBase.BooleanOptionHandler(option, BuildImageCmd::withNoCache)
  }

  override fun pull(option: Option): CliParserBase.BooleanOptionHandler<BuildImageCmd> {
    return CliParserBase.BooleanOptionHandler(option, BuildImageCmd::withPull)
  }

  override fun quiet(option: Option): CliParserBase.BooleanOptionHandler<BuildImageCmd> {
    return CliParserBase.BooleanOptionHandler(option, BuildImageCmd::withQuiet)
  }

  /**
   * The rm flag feeds withRemove, not a setter named after the flag.
   */
  override fun rm(option: Option): CliParserBase.BooleanOptionHandler<BuildImageCmd> {
    return CliParserBase.BooleanOptionHandler(option, BuildImageCmd::withRemove)
  }

  override fun target(option: Option): CliParserBase.SingleValueHandler<BuildImageCmd> {
    return CliParserBase.SingleValueHandler(option, BuildImageCmd::withTarget)
  }

  override fun platform(option: Option): CliParserBase.SingleValueHandler<BuildImageCmd> {
    return CliParserBase.SingleValueHandler(option, BuildImageCmd::withPlatform)
  }

  override fun network(option: Option): CliParserBase.SingleValueHandler<BuildImageCmd> {
    return CliParserBase.SingleValueHandler(option, BuildImageCmd::withNetworkMode)
  }

  /**
   * Shared memory size goes through the memory handler, not a plain string handler.
   */
  override fun shmSize(option: Option): CliParserBase.MemoryOptionHandler<BuildImageCmd> {
    return CliParserBase.MemoryOptionHandler(option, BuildImageCmd::withShmsize)
  }
}
