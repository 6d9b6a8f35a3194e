package com.intellij.docker.agent.cli.podman

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The part of `podman info --format=json` the plug-in reads: where the API socket is. */
@Serializable
data class PodmanInfo(val host: Host) {
  /**
   * The defaults let these fields be absent from the JSON.
   */
  @Serializable
  data class Host(val remoteSocket: RemoteSocket? = null)

  @Serializable
  data class RemoteSocket(val path: String? = null, val exists: Boolean? = null)
}

/** Decoders of podman's JSON output; unknown keys are skipped. */
object PodmanCliOutput {
  /**
   * Ignoring unknown keys lets output with extra fields still decode.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /**
   * This throws a serialization exception when the text is not valid JSON or lacks host.
   */
  fun decodePodmanInfo(text: String): PodmanInfo = json.decodeFromString(text)

  fun decodeMachines(text: String): List<PodmanMachine> = json.decodeFromString(text)

  fun decodeConnections(text: String): List<PodmanSystemConnection> = json.decodeFromString(text)
}
