package com.intellij.docker.compose.cli

import com.intellij.docker.DockerCloudConfiguration

/** The compose CLI helpers that Java-style callers name through an object. */
object DockerComposeCliUtil {
  /** Whether the connection runs compose as `docker compose` (V2) rather than `docker-compose`. */
  fun isUseComposeV2(configuration: DockerCloudConfiguration): Boolean = configuration.isUseComposeV2()
}
