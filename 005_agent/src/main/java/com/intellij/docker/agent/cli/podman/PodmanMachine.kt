/*
 * Decodes one machine record from JSON with capitalized keys Name, Default and Running, all
 * required.
 */
package com.intellij.docker.agent.cli.podman

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PodmanMachine(
  @SerialName("Name")
  val name: String,
  @SerialName("Default")
  val default: Boolean,
  @SerialName("Running")
  val running: Boolean
)
