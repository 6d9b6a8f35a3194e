package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.BuildImageCmd
import org.apache.commons.cli.Option

/**
 * Each pair becomes one build arg; bare names missing from the environment never reach this map.
 */
class DockerBuildCliParserBuildArgsClosure internal constructor(option: Option) : CliParserBase.LabelListHandler<BuildImageCmd>(option) {
  // A bare "NAME" takes its value from the environment, and is left out when the environment has none.
  override fun toLabel(value: String): Pair<String, String>? =
    if (value.contains('=')) value.substringBefore('=') to value.substringAfter('=')
    else System.getenv(value)?.let { value to it }

  override fun handleLabels(labels: Map<String, String>) {
    labels.forEach { (name, value) -> cmd.withBuildArg(name, value) }
  }
}
