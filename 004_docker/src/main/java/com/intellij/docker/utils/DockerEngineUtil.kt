package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudConfiguration.Companion.effectiveApiUrl
import com.intellij.openapi.util.SystemInfo

/**
 * The default connection is judged by the host OS; every other configurator is judged by its URL's
 * scheme.
 */
object DockerEngineUtil {
  /** Whether the connection reaches its engine through a unix socket: the default connection off Windows, or a unix:// URL. */
  fun isUnixSocket(configuration: DockerCloudConfiguration): Boolean = when (configuration.customConfiguratorId) {
    "DockerDefaultConnectionConfigurator" -> !SystemInfo.isWindows
    else -> configuration.effectiveApiUrl().startsWith("unix:")
  }
}
