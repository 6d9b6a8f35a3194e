/*
 * Adds each key=value argument of a log option to the command's log config map, creating the
 * config and its map when they are absent.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import org.apache.commons.cli.Option

class DockerRunCliParserLogOptClosure internal constructor(option: Option) : CliParserBase.ListHandler<CreateContainerCmd>(option) {
  override fun handleValueList(values: Array<out String>) {
    values.forEach { value ->
      val logConfig = DockerRunCliParser.getOrCreateLogConfig(cmd)
      val logOptions = logConfig.config ?: HashMap<String, String>().also {
        logConfig.config = it
      }
      // Splits at the first '=' only, so "a=b=c" stores key "a" with value "b=c"; an argument
      // without '=' throws.
      value.split(Regex("="), 2).toTypedArray().let {
        if (it.size != 2) throw CliParserBase.IllegalOptionException(option, value)
        logOptions[it[0].trim()] = it[1].trim()
      }
    }
  }
}
