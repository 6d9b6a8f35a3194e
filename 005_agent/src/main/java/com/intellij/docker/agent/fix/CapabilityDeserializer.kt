package com.intellij.docker.agent.fix

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.github.dockerjava.api.model.Capability

/**
 * Fixes capability parsing for the `docker info` response like,
 * for example 'CAP_AUDIT_WRITE'.
 */
internal class CapabilityDeserializer : JsonDeserializer<Capability>() {
  override fun deserialize(parser: JsonParser, ctxt: DeserializationContext): Capability {
    val valueArray = ctxt.readValue(parser, String::class.java)
    // Actually 'CAP_AUDIT_CONTROL' will be returned, so remove the prefix
    val capability = valueArray.uppercase().removePrefix("CAP_")
    // valueOf throws for any name missing from the enum, so one unknown capability fails the whole
    // read.
    return Capability.valueOf(capability)
  }
}
