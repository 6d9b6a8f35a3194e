/*
 * Runs commands through the executable path of the given podman executor, and answers rootless()
 * with podmanRootless().
 */
package com.intellij.docker.cli

import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.cli.podman.podmanRootless

/**
 * DockerCli that runs the podman executable directly.
 */
internal class DirectPodmanDockerCli(podmanCliExecutor: PodmanCliExecutor) : CliExecutor(podmanCliExecutor.exePath), DockerCli {

  override suspend fun rootless(): Boolean? {
    return podmanRootless()
  }
}
