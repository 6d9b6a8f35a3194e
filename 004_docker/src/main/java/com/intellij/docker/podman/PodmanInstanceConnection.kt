package com.intellij.docker.podman

/** How podman reaches its engine: directly (the local service), or through a named system connection. */
sealed interface PodmanInstanceConnection {
  data object Direct : PodmanInstanceConnection

  data class SystemConnection(val connectionName: String) : PodmanInstanceConnection
}
