package com.intellij.docker.agent.settings

/** A container path that is either an anonymous volume (no host path) or bound to a host path. */
interface DockerVolumeBinding {
  val containerPath: String?
  val hostPath: String?
  val isReadOnly: Boolean
}

data class DockerVolumeBindingImpl @JvmOverloads constructor(
  override var containerPath: String? = null,
  override var hostPath: String? = null,
  override var isReadOnly: Boolean = false,
) : DockerVolumeBinding {
  /** A copy of [other]. */
  constructor(other: DockerVolumeBinding) : this(other.containerPath, other.hostPath, other.isReadOnly)
}
