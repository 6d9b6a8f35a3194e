package com.intellij.docker.utils

import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.registry.DockerRegistryConfiguration

/** The credentials a registry is browsed with; null (anonymous access) when neither a user name nor a password is set. */
fun DockerRegistryConfiguration.userdata(): DockerRegistry.Userdata? {
  // A null user name or password counts as empty.
  val username = username.orEmpty()
  val password = passwordSafe.orEmpty()
  // With only one of the two set, the other is sent blank.
  return if (username.isBlank() && password.isBlank()) null else DockerRegistry.Userdata(username, password)
}
