package com.intellij.docker.agent.settings

/** A published container port: [containerPort]/[protocol] on [hostIp]:[hostPort] (a null host port lets the engine pick one). */
interface DockerPortBinding {
  val containerPort: Int
  val protocol: String
  val hostIp: String?
  val hostPort: Int?
}

/**
 * Defaults are tcp with no host side; containerPort 0 only marks an unset value, since parsed
 * ports are always 1 to 65535.
 */
data class DockerPortBindingImpl(
  override var containerPort: Int = 0,
  override var protocol: String = "tcp",
  override var hostIp: String? = null,
  override var hostPort: Int? = null,
) : DockerPortBinding {
  /** A copy of [other]. */
  constructor(other: DockerPortBinding) : this(other.containerPort, other.protocol, other.hostIp, other.hostPort)
}
