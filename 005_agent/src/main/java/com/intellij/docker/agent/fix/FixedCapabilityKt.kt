/*
 * Registers a module on this mapper so every Capability is read by CapabilityDeserializer, which
 * uppercases the string and drops a leading CAP_ before matching the enum.
 */
package com.intellij.docker.agent.fix

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.github.dockerjava.api.model.Capability

private const val ID = "FixedCapabilityDeserialization_IJPL70635_"

private const val CAPABILITY_OPTIONAL_CAP_PREFIX = "CAP_"

fun ObjectMapper.withFixedCapabilityDeserialization() {
  val module = SimpleModule(ID)
  module.addDeserializer(Capability::class.java, CapabilityDeserializer())
  registerModule(module)
}
