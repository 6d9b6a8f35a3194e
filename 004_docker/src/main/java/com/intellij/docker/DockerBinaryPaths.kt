package com.intellij.docker

/**
 * With automatic detection on (the default), finds the docker executable for this connection and takes the
 * standalone `docker-compose` when present, else `docker` itself (Compose V2 as `docker compose`).
 */
suspend fun DockerCloudConfiguration.updateBinaryPaths() {
  // Only an explicit false turns detection off; null counts as on.
  if (autoDetectExePaths == false) return
  val docker = DockerBinaryPathsProvider.getInstanceAsync().getDockerPathWithAutodetection(this)
  dockerExePath = docker
  // The standalone binary is used only when found at an absolute path; otherwise compose goes
  // through the docker path.
  dockerComposeExePath = locateCommand("docker-compose")?.takeIf { java.io.File(it).isAbsolute } ?: docker
}
