/*
 * Holds one documentation entry read from JSON: a required description and an optional list of
 * examples.
 */
package com.intellij.docker.agent.documentation

import com.fasterxml.jackson.annotation.JsonProperty

internal data class DockerDocumentationElement(
  @JsonProperty("description")
  val description: String,
  @JsonProperty("examples")
  val examples: List<String>?,
)
