/*
 * Turns both devcontainer.json mount forms into one field map, then builds a DockerMount from it.
 * Both the single-mount and the list deserializers use parseMount.
 */
package com.intellij.docker.agent.devcontainers.model

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.docker.agent.settings.DockerMount

/**
 * Reads a mount of devcontainer.json: the `docker run --mount` string form (`source=..,target=..,type=bind`) or an
 * object with source, target and type.
 */
internal class DevcontainerMountDeserializer : JsonDeserializer<DockerMount>() {
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): DockerMount = parseMount(p.codec.readTree<JsonNode>(p))

  companion object {
    fun parseMount(node: JsonNode): DockerMount {
      val fields: Map<String, String> = if (node.isTextual) {
        // Blank pieces, such as the one after a trailing comma, are dropped.
        node.asText().split(",").filter { it.isNotBlank() }.associate {
          val key = it.substringBefore("=").trim()
          // Splitting at the first `=` keeps later `=` in values; a key without `=` reads as
          // `true`, so `readonly` alone makes the mount read-only.
          key to it.substringAfter("=", "true").trim()
        }
      }
      else node.properties().associate { it.key to it.value.asText() }
      // Accepts the `dst` and `destination` aliases; a mount without a target throws.
      val target = fields["target"] ?: fields["dst"] ?: fields["destination"] ?: error("A mount without a target: $node")
      // Source may stay null; type defaults to `volume`; `ro=true` or `readonly=true` sets
      // read-only.
      return DockerMount(fields["source"] ?: fields["src"], target, fields["type"] ?: "volume",
                         fields["readonly"] == "true" || fields["ro"] == "true", fields["bindPropagation"], fields["external"] == "true")
    }
  }
}

internal class DevcontainerMountListDeserializer : JsonDeserializer<List<DockerMount>>() {
  /**
   * Each array element goes through parseMount, so one list can mix strings and objects.
   */
  override fun deserialize(p: JsonParser, ctxt: DeserializationContext): List<DockerMount> =
    p.codec.readTree<JsonNode>(p).map { DevcontainerMountDeserializer.parseMount(it) }
}
