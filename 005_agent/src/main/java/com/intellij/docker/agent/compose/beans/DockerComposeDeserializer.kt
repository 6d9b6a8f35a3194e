package com.intellij.docker.agent.compose.beans

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.exc.InvalidFormatException
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.intellij.docker.agent.util.Version

/** Reads compose YAML (the files or `docker compose config` output) into beans. */
object DockerComposeDeserializer {
  @JvmField
  val mapper: ObjectMapper = ObjectMapper(YAMLFactory())
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)

  /**
   * The top-level `version` ("3.8", "2", 3): missing gives the specification version; a value that
   * is not a version is a format error.
   */
  @JvmStatic
  fun getDockerComposeConfigurationVersion(root: JsonNode?, jp: JsonParser): DockerComposeVersion {
    val node = root?.get("version")
    if (node == null || node.isNull) return DockerComposeVersion.SPECIFICATION
    // asText turns a number 3 into "3" and 3.8 into "3.8".
    val text = node.asText()
    // The parser is passed so that the error carries its location.
    val version = Version.from(text) ?: throw InvalidFormatException(jp, "Invalid compose file version: $text", text, Version::class.java)
    return DockerComposeVersion(version)
  }
}
