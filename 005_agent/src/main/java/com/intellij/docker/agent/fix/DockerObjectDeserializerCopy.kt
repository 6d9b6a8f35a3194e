/*
 * Wraps a bean deserializer so that DockerObject types are decoded through a separate mapper and
 * then keep their full JSON as raw values.
 */
package com.intellij.docker.agent.fix

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer
import com.github.dockerjava.api.model.DockerObject
import com.github.dockerjava.api.model.DockerObjectAccessor
import java.io.IOException

internal class DockerObjectDeserializerCopy(
  delegate: JsonDeserializer<*>,
  private val beanDescription: BeanDescription,
  private val originalMapper: ObjectMapper,
) : DelegatingDeserializer(delegate)
{
  /**
   * Jackson may build a new delegate, and this wraps it with the same bean description and mapper
   * so the raw-value step is not lost.
   */
  override fun newDelegatingInstance(newDelegatee: JsonDeserializer<*>): JsonDeserializer<*> {
    return DockerObjectDeserializerCopy(newDelegatee, beanDescription, originalMapper)
  }

  @Throws(IOException::class)
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext?): Any? {
    // The value is read as a tree once so the same JSON can be decoded twice, into the bean and
    // into a map.
    val jsonNode  = p.readValueAsTree<JsonNode>()
    val deserializedObject = originalMapper.treeToValue(jsonNode, beanDescription.beanClass)
    if (deserializedObject is DockerObject) {
      // Only DockerObject results get the raw map, which holds every top-level property of the
      // JSON.
      val o = originalMapper.convertValue(jsonNode, HashMap::class.java)
      DockerObjectAccessor.overrideRawValues(deserializedObject, o as HashMap<String, Any>)
    }

    return deserializedObject
  }

}
