/*
 * Lets Jackson build a Volume from a bare JSON string holding its path, where it would otherwise
 * expect an object.
 */
package com.intellij.docker.agent.fix

import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.deser.std.StdValueInstantiator
import com.github.dockerjava.api.model.Volume

/** Creates a [Volume] from a plain JSON string holding its path. */
class VolumeInstantiator(config: DeserializationConfig, type: JavaType) : StdValueInstantiator(config, type) {
  /**
   * Returning true tells Jackson that a JSON string is accepted for this type and is passed to
   * createFromString.
   */
  override fun canCreateFromString(): Boolean = true

  /**
   * The string is used unchanged as the path, with no trimming or checks.
   */
  override fun createFromString(context: DeserializationContext, value: String): Any = Volume(value)
}
