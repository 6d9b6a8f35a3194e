/*
 * Splits --volume values into host-config binds and container volumes, then appends each group
 * after the entries the command already holds.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.Volume
import org.apache.commons.cli.Option

class DockerRunCliParserVolumeClosure internal constructor(option: Option) : CliParserBase.ListHandler<CreateContainerCmd>(option) {
  // "source:target[:options]" binds a host path or named volume; a bare path makes an anonymous volume.
  override fun handleValueList(values: Array<String>) {
    val binds = mutableListOf<Bind>()
    val volumes = mutableListOf<Volume>()
    for (value in values) {
      // Any colon selects Bind.parse: "/data" becomes a Volume, while "/host:/data:ro" becomes a
      // bind, and a parse failure is rethrown with the option and value.
      if (value.contains(':')) {
        binds += try { Bind.parse(value) } catch (e: IllegalArgumentException) { throw CliParserBase.IllegalOptionException(option, value, e) }
      }
      else volumes += Volume(value)
    }
    val hostConfig = DockerRunCliParser.findOrCreateHostConfig(cmd)
    // Only non-empty groups are written, so bare paths alone leave the existing binds untouched.
    if (binds.isNotEmpty()) hostConfig.withBinds(hostConfig.binds.orEmpty().toList() + binds)
    if (volumes.isNotEmpty()) cmd.withVolumes(cmd.volumes.orEmpty().toList() + volumes)
  }
}
