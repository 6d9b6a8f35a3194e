/*
 * Maps a list option's values to Docker capabilities and passes the array, with cmd, to the
 * callback; any unknown name throws IllegalOptionException.
 */
package com.intellij.docker.agent.cli.model.handler

import com.github.dockerjava.api.model.Capability
import com.intellij.docker.agent.cli.model.CliParserBase
import org.apache.commons.cli.Option

class CapabilityHandler<T>(
  option: Option,
  private val parse: (T, Array<Capability>) -> Unit,
) : CliParserBase.ListHandler<T>(option) {
  override fun handleValueList(values: Array<String>) {
    val capabilities = values.map { parseCapability(it) }
    parse(cmd, capabilities.toTypedArray())
  }

  private fun parseCapability(value: String): Capability {
    // Matching ignores case and an optional CAP_ prefix, so "cap_net_admin" and "NET_ADMIN" both
    // give NET_ADMIN.
    return Capability.entries.find { capability: Capability ->
      capability.name == value.uppercase().removePrefix("CAP_")
    } ?: throw CliParserBase.IllegalOptionException("Capability `$value` is not recognized")
  }
}
