/*
 * Registers a module so Volume objects are created through VolumeInstantiator, which is built from
 * this mapper's deserialization config as it stands at call time.
 */
package com.intellij.docker.agent.fix

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.github.dockerjava.api.model.Volume

private const val ID = "FixedVolumeDeserialization_IDEA260102_"

fun ObjectMapper.withFixedVolumeDeserialization() {
  val module = SimpleModule(ID)
  module.addValueInstantiator(Volume::class.java, VolumeInstantiator(this.deserializationConfig, this.constructType(Volume::class.java)))
  registerModule(module)
}
