package com.intellij.docker.before

import com.intellij.docker.DockerContainerStatus
import com.intellij.docker.runtimes.ComposeServiceRuntime

/**
 * True when at least one service container is up but still in its health check.
 */
private fun ComposeServiceRuntime.isAnyContainerCheckingHealthy(): Boolean {
  return containers.any { it.status is DockerContainerStatus.Up.CheckHealthy }
}
