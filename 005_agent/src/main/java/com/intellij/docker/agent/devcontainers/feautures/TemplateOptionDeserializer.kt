/*
 * Turns a JSON object of options into a list of TemplateOption. Each value is read with the
 * parser's ObjectMapper, in the order the tree node returns its properties.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

internal class TemplateOptionDeserializer : JsonDeserializer<List<TemplateOption>>() {
  override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): List<TemplateOption> {
    // The parser's codec must be an ObjectMapper, or this cast fails.
    val codec = p?.codec as ObjectMapper
    val node = codec.readTree<JsonNode>(p)

    // Options come as an object keyed by option id; the key becomes the option's id
    val result = arrayListOf<TemplateOption>()
    node.properties().forEach { entry ->
      val option = codec.readValue(entry.value.traverse(), TemplateOption::class.java)
      // For example, {"a":{"type":"string","default":"x"}} yields one option whose id is "a", even
      // if the value carried its own id.
      result.add(option!!.copy(id = entry.key))
    }

    return result
  }
}
