package com.intellij.docker.ijent

/**
 * A port of a devcontainer with an optional host
 */
data class DevcontainerPort(
  val host: String?,
  val port: UShort,
)
