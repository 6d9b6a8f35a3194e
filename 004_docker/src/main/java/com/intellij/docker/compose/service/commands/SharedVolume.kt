package com.intellij.docker.compose.service.commands

/**
 * A named volume that a helper service of a compose project fills once: the service runs [image] with the volume
 * mounted at [mountPath] and its [command] writes what the other services then share.
 */
data class SharedVolume(
  val volumeName: String,
  val serviceName: String,
  val image: String,
  val mountPath: String,
  val command: List<String> = emptyList(),
)
