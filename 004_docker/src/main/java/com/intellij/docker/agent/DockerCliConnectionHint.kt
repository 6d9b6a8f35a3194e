package com.intellij.docker.agent

import com.intellij.docker.agent.util.fixApiUrlSchema

/** How a CLI started for a connection finds its engine. */
sealed interface DockerCliConnectionHint

/** The CLI's own defaults (its environment and current context) already reach the engine. */
data object DefaultDockerCliConnection : DockerCliConnectionHint

/** The CLI is pointed at this engine address and certificates. */
data class ExplicitDockerCliConnection(val info: DockerConnectionInfo) : DockerCliConnectionHint

/** The CLI of another container tool, reached through these environment variables. */
data class AlternativeContainerCliConnection(val envs: Map<String, String>) : DockerCliConnectionHint

/** Environment that makes a docker (or compose) CLI reach the engine this hint names. */
fun createEnvVars(hint: DockerCliConnectionHint): Map<String, String> = when (hint) {
  // Empty, so the CLI keeps its own environment and current context.
  DefaultDockerCliConnection -> emptyMap()
  is ExplicitDockerCliConnection -> buildMap {
    // A null or blank address sets no DOCKER_HOST.
    hint.info.apiUrl?.takeIf { it.isNotBlank() }?.let { put("DOCKER_HOST", it.fixApiUrlSchema()) }
    // TLS verification is turned on only when a certificates path is given.
    hint.info.certificatesPath?.takeIf { it.isNotBlank() }?.let {
      put("DOCKER_CERT_PATH", it)
      // "1" turns TLS verification on.
      put("DOCKER_TLS_VERIFY", "1")
    }
  }
  is AlternativeContainerCliConnection -> hint.envs
}
