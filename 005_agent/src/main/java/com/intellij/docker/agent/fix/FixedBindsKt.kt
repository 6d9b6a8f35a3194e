/*
 * Registers a module on this mapper that replaces the Binds deserializer with
 * FixedBinds.FixedDeserializer.
 */
package com.intellij.docker.agent.fix

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.github.dockerjava.api.model.Binds

private const val ID = "FixedBinds_IJPL173105_"

fun ObjectMapper.withFixedBinds() {
  val module = SimpleModule(ID)
  module.addDeserializer(Binds::class.java, FixedBinds.FixedDeserializer())
  registerModule(module)
}
