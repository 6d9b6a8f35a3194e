/*
 * Builds the docker client's ObjectMapper in a fixed order: the caller's settings are applied, a
 * copy is taken, and then a modifier wraps every DockerObject deserializer so that decoding goes
 * through that copy.
 */
package com.intellij.docker.agent.fix

import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.module.SimpleModule
import com.github.dockerjava.api.model.DockerObject

/**
 * Creates the object mapper for the docker client;
 * it does **not** fail on unknown properties.
 */
fun createDockerClientObjectMapper(initializer: ObjectMapper.() -> Unit): ObjectMapper {
  val objectMapper = ObjectMapper()
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
  // The initializer runs before the copy is taken, so any modules it registers also reach the copy
  // that does the decoding.
  initializer(objectMapper)

  // The copy is taken before the module below is registered, so DockerObjectDeserializerCopy does
  // not wrap itself again when it decodes through this copy.
  val originalObjectMapper = objectMapper.copy()
  objectMapper.registerModule(object : SimpleModule("docker-java") {
    override fun setupModule(context: Module.SetupContext) {
      super.setupModule(context)
      context.addBeanDeserializerModifier(object : BeanDeserializerModifier() {
        override fun modifyDeserializer(
          config: DeserializationConfig?,
          beanDescription: BeanDescription,
          originalDeserializer: JsonDeserializer<*>,
        ): JsonDeserializer<*> {
          // Types that are not DockerObject keep Jackson's own deserializer.
          if (!beanDescription.type.isTypeOrSubTypeOf(DockerObject::class.java)) {
            return originalDeserializer
          }
          return DockerObjectDeserializerCopy(originalDeserializer, beanDescription, originalObjectMapper)
        }
      })
    }
  })
  return objectMapper
}
