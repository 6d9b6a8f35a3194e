/*
 * Deserializes a JSON array of feature configurations one element at a time. Each node is
 * converted on its own, so elements that fail to map are dropped while the remaining ones keep
 * their order.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.docker.agent.devcontainers.model.DevcontainerFeature

class FailSafeFeaturesDeserializer : JsonDeserializer<List<DevcontainerFeature.FeatureConfig>>() {
  override fun deserialize(parser: JsonParser, context: DeserializationContext): List<DevcontainerFeature.FeatureConfig> {
    val mapper = parser.codec as ObjectMapper
    // The whole value is read as a tree first. For an object node, forEach visits its field
    // values, and a scalar node has no elements, which gives an empty list.
    val node = mapper.readTree<JsonNode>(parser)
    val result = mutableListOf<DevcontainerFeature.FeatureConfig>()
    node.forEach {
      // Only JsonMappingException is caught here. Any other exception from treeToValue propagates
      // and aborts the whole list.
      try {
        val feature = mapper.treeToValue(it, DevcontainerFeature.FeatureConfig::class.java)
        result.add(feature)
      }
      catch (e: JsonMappingException) {
        // skip broken feature
      }
    }
    return result
  }
}
