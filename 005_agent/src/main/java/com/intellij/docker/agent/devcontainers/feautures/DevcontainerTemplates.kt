package com.intellij.docker.agent.devcontainers.feautures

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/** The templates offered for a new devcontainer.json: the bundled index (no network here), in its order. */
fun getDevcontainerTemplates(): List<TemplateData> {
  // Unknown fields in the index are ignored.
  val mapper = ObjectMapper().registerKotlinModule().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  // A missing index yields no templates rather than an error.
  val index = TemplateData::class.java.getResourceAsStream("/devcontainers/templates.json")
                ?.use { mapper.readTree(it) } ?: return emptyList()
  // A missing `templates` node iterates as empty.
  return index.path("templates").map { mapper.treeToValue(it, TemplateData::class.java) }
}
