/*
 * Reads each compose file as a YAML tree rather than asking the compose CLI. Every path is
 * resolved against the folder of the compose file that names it.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.intellij.docker.agent.cli.DockerCli
import java.nio.file.Files
import java.nio.file.Path

/** The env files the compose files use: each service's `env_file` and the project's `.env`, that exist. */
internal fun computeComposeEnvFiles(dockerCli: DockerCli, composeFiles: List<Path>): List<Path> {
  // Jackson with a YAML factory gives the same JsonNode tree as JSON.
  val mapper = ObjectMapper(YAMLFactory())
  return composeFiles.filter { Files.exists(it) }.flatMap { file ->
    val services = mapper.readTree(file.toFile())?.get("services")
    // A compose file without `services` still contributes its `.env`.
    val envFiles = services?.properties()?.flatMap { (_, service) ->
      when (val node: JsonNode? = service.get("env_file")) {
        // `env_file` may be a string, a list of strings or a list of objects with `path`: `[{path:
        // a.env}, "b.env"]` gives `a.env` and `b.env`.
        null -> emptyList()
        else -> if (node.isArray) node.map { it.path("path").textValue() ?: it.asText() } else listOf(node.asText())
      }
    }.orEmpty()
    (envFiles + ".env").map { file.parent.resolve(it).normalize() }
  }.filter { Files.exists(it) }
}
