package com.intellij.docker.agent.settings

/**
 * A mount of a container: a volume (by name), a bind (a host path) or a tmpfs at [target];
 * [external] marks a volume that exists outside the deployment.
 */
data class DockerMount @JvmOverloads constructor(
  val source: String?,
  val target: String,
  val type: String = "volume",
  val readonly: Boolean = false,
  val bindPropagation: String? = null,
  val external: Boolean = false,
)
