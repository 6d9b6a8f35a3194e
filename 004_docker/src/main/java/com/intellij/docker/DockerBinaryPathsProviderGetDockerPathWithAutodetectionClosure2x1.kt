package com.intellij.docker

import kotlinx.coroutines.CoroutineScope

/** Locates `docker` through the connection; the bare name when it is not found. */
internal class DockerBinaryPathsProviderGetDockerPathWithAutodetectionClosure2x1(private val configuration: DockerCloudConfiguration) : suspend (CoroutineScope) -> String {
  /**
   * Never null: the bare name when the lookup finds nothing; the scope argument is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): String =
    DockerBinaryPathsProviderGetDockerPathWithAutodetectionClosure2x1x1(configuration)("docker") ?: "docker"
}
