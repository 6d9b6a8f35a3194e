package com.intellij.docker.agent.devcontainers.feautures

/** An `ENV` line of a Dockerfile with each value quoted; null when there is nothing to set. */
internal fun Map<String, String>.asDockerfileEnvs(): String? =
  takeIf { it.isNotEmpty() }?.entries?.joinToString(" \\\n    ", prefix = "ENV ") { (k, v) -> "$k=${v.wrapEnvValue()}" }

/** The value in double quotes with `\`, `"`, `$` and backquotes escaped, so a shell or Dockerfile reads it as one word. */
internal fun String.wrapEnvValue(): String = "\"" + replace(Regex("[\\\\\"$`]")) { "\\" + it.value } + "\""
