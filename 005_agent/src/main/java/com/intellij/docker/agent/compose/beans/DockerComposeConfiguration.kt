package com.intellij.docker.agent.compose.beans

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

/**
 * A compose file (or the merged result of several) as far as the plug-in reads it. Entries that
 * compose allows either as a list ("A=b") or as a map ({A: b}) are read in both forms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DockerComposeConfiguration {
  @JsonProperty("version") var version: String? = null
  @JsonProperty("name") var name: String? = null
  /**
   * LinkedHashMap keeps services in file order.
   */
  @JsonProperty("services") var services: LinkedHashMap<String, Service?> = LinkedHashMap()
  @JsonProperty("volumes") var volumes: LinkedHashMap<String, JsonNode?> = LinkedHashMap()
  @JsonProperty("networks") var networks: LinkedHashMap<String, JsonNode?> = LinkedHashMap()

  @JsonIgnoreProperties(ignoreUnknown = true)
  class Service {
    @JsonProperty("image") var image: String? = null
    @JsonProperty("build") var build: JsonNode? = null
    @JsonProperty("container_name") var containerName: String? = null
    @JsonProperty("command") var command: JsonNode? = null
    @JsonProperty("entrypoint") var entrypoint: JsonNode? = null
    @JsonProperty("environment") var environment: JsonNode? = null
    @JsonProperty("labels") var labels: JsonNode? = null
    // Read through DockerComposeDeserializer.mapper, a lone value becomes a one-element list.
    @JsonProperty("ports") var ports: List<JsonNode> = emptyList()
    @JsonProperty("volumes") var volumes: List<JsonNode> = emptyList()
    @JsonProperty("depends_on") var dependsOn: JsonNode? = null
    @JsonProperty("profiles") var profiles: List<String> = emptyList()
    @JsonProperty("working_dir") var workingDir: String? = null
    @JsonProperty("user") var user: String? = null

    /** The build context: the plain `build: <path>` form or `build.context`. */
    val buildContext: String? get() = build?.let { if (it.isTextual) it.textValue() else it.path("context").textValue() }

    val environmentMap: Map<String, String?> get() = environment.toStringMap()
    val labelsMap: Map<String, String?> get() = labels.toStringMap()

    /** Services this one depends on, from the list or the map form. */
    val dependencies: List<String>
      get() = dependsOn?.let { node -> if (node.isArray) node.map { it.asText() } else node.fieldNames().asSequence().toList() }.orEmpty()
  }
}

/** ["A=b", "C"] or {A: b, C: null} gives {A=b, C=null}. */
private fun JsonNode?.toStringMap(): Map<String, String?> {
  // A missing key or an explicit null gives an empty map.
  if (this == null || isNull) return emptyMap()
  // The split is at the first '=', so "A=b=c" gives A to "b=c", and a bare "C" gives null, not
  // empty.
  if (isArray) return associate { item -> item.asText().let { it.substringBefore('=') to if ('=' in it) it.substringAfter('=') else null } }
  // Non-null map values become text, so {PORT: 80} gives "80".
  return properties().associate { (key, value) -> key to if (value.isNull) null else value.asText() }
}
