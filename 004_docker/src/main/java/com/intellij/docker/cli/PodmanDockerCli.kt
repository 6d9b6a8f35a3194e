package com.intellij.docker.cli

import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.podman.PodmanInstanceConnection

/** Environment that points the podman CLI at a named system connection. */
fun podmanConnectionEnvs(connectionName: String): Map<String, String> = mapOf("CONTAINER_CONNECTION" to connectionName)

/** Podman as the docker CLI of a connection: podman itself, pointed at the named system connection if there is one. */
fun createPodmanDockerCli(podmanCli: PodmanCliExecutor, connection: PodmanInstanceConnection): DockerCli = when (connection) {
  // Direct uses podman's own default service with no extra environment. A system connection is
  // chosen through CONTAINER_CONNECTION.
  PodmanInstanceConnection.Direct -> DirectPodmanDockerCli(podmanCli)
  is PodmanInstanceConnection.SystemConnection -> object : CliExecutor(podmanCli.exePath, podmanConnectionEnvs(connection.connectionName)), DockerCli {}
}
