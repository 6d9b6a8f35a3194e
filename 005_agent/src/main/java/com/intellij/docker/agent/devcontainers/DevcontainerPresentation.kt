package com.intellij.docker.agent.devcontainers

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.docker.agent.util.defaultJsonMapper
import java.net.URI
import java.nio.file.Path

/**
 * These labels hold JSON objects.
 */
private const val INITIAL_MODEL_LABEL = "com.intellij.devcontainer.initial.model"
private const val LOCAL_SOURCE_LABEL = "com.intellij.devcontainer.local.source"
private const val REMOTE_SOURCE_LABEL = "com.intellij.devcontainer.remote.source"

/**
 * A missing or unparsable label gives null.
 */
private fun Devcontainer.labelJson(label: String): JsonNode? =
  agentContainer.containerLabels[label]?.let { runCatching { defaultJsonMapper.readTree(it) }.getOrNull() }

/**
 * A missing, non-text or blank field gives null.
 */
private fun JsonNode.text(field: String): String? = get(field)?.takeIf { it.isTextual }?.asText()?.takeIf { it.isNotBlank() }

/** The `name` of the devcontainer.json the container was built from, or null when it has none. */
fun Devcontainer.getPresentableName(): String? = labelJson(INITIAL_MODEL_LABEL)?.text("name")

/** Where the container was built from: the git repository (url and branch) or else the local devcontainer.json file. */
fun Devcontainer.getCreatedFromPresentableText(): String? {
  // A remote source with no url falls through to the local source.
  labelJson(REMOTE_SOURCE_LABEL)?.let { git ->
    val url = git.text("url") ?: return@let
    return git.text("branch")?.let { "$url ($it)" } ?: url
  }
  // With neither source recorded, there is nothing to show.
  val modelFile = labelJson(LOCAL_SOURCE_LABEL)?.text("modelFile") ?: return null
  // A Path is written as a file: URI.
  return if (modelFile.startsWith("file:")) runCatching { Path.of(URI(modelFile)).toString() }.getOrDefault(modelFile) else modelFile
}
