package com.intellij.docker.agent.util

import java.nio.file.Files
import java.nio.file.Path

private const val COMPOSE_PROJECT_NAME = "COMPOSE_PROJECT_NAME"

/**
 * The project name Compose will use for these files, in Compose's own order: the explicit name, then
 * COMPOSE_PROJECT_NAME from the given environment, from the process environment, from the `.env` file beside the
 * first compose file, and last the name of that file's folder, lower-cased with characters other than letters,
 * digits, '-' and '_' dropped. Null when there is nothing to take it from.
 */
fun getEffectiveDockerComposeProjectName(projectName: String?, configurationPaths: List<Path>, envs: Map<String, String>?): String? {
  // A blank value at any step is skipped in favour of the next source.
  projectName?.takeIf { it.isNotBlank() }?.let { return it }
  envs?.get(COMPOSE_PROJECT_NAME)?.takeIf { it.isNotBlank() }?.let { return it }
  System.getenv(COMPOSE_PROJECT_NAME)?.takeIf { it.isNotBlank() }?.let { return it }
  // Made absolute first, so a bare "docker-compose.yml" still has a parent folder.
  val folder = configurationPaths.firstOrNull()?.toAbsolutePath()?.parent ?: return null
  readEnvFileValue(folder.resolve(".env"), COMPOSE_PROJECT_NAME)?.takeIf { it.isNotBlank() }?.let { return it }
  // "My App.v2" gives "myappv2"; a root folder has no name and gives null.
  return folder.fileName?.toString()?.lowercase()?.replace(Regex("[^a-z0-9_-]"), "")
}

/** The value of `key=value` in an env file (comments and blank lines skipped, surrounding quotes removed). */
private fun readEnvFileValue(file: Path, key: String): String? {
  if (!Files.isRegularFile(file)) return null
  // Keys are compared trimmed, and the last matching line wins.
  return Files.readAllLines(file).asSequence()
    .map { it.trim() }
    .filter { it.isNotEmpty() && !it.startsWith("#") && it.substringBefore('=').trim() == key && '=' in it }
    .map { it.substringAfter('=').trim().removeSurrounding("\"").removeSurrounding("'") }
    .lastOrNull()
}
