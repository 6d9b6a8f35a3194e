/*
 * Decodes one connection record from JSON keyed Name, URI and Identity; all three must be present.
 */
package com.intellij.docker.agent.cli.podman

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PodmanSystemConnection(
  @SerialName("Name")
  val name: String,
  @SerialName("URI")
  val uri: String,
  @SerialName("Identity")
  val identity: String,
)
