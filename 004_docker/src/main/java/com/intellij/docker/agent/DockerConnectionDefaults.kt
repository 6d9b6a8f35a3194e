package com.intellij.docker.agent

/**
 * The engine named by the environment the way the docker CLI reads it: DOCKER_HOST, and
 * DOCKER_CERT_PATH when DOCKER_TLS_VERIFY is set. Null when DOCKER_HOST is not set.
 */
fun loadDockerConnectionDefaults(env: Map<String, String> = System.getenv()): DockerConnectionInfo? {
  // A blank or whitespace-only DOCKER_HOST counts as unset, so the caller falls back to its own
  // default.
  val host = env["DOCKER_HOST"]?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
  // Any non-empty DOCKER_TLS_VERIFY turns TLS on, even "0". A blank cert path gives null.
  val certPath = if (!env["DOCKER_TLS_VERIFY"].isNullOrEmpty()) env["DOCKER_CERT_PATH"]?.takeIf { it.isNotBlank() } else null
  return DockerConnectionInfo(host, certPath)
}
