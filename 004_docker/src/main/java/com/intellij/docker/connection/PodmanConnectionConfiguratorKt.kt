/*
 * Holds shared Podman helpers for the connection editors and services. It defines the per-OS
 * default executable name and the keys for Podman settings in a configuration's contributedData
 * map. It also provides an accessor for the stored connection name and lookups that go through
 * PodmanService.
 */
@file:JvmName("PodmanConnectionConfiguratorKt")

package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.podman.PodmanConfigurationData
import com.intellij.docker.podman.PodmanService
import com.intellij.openapi.util.SystemInfo

import kotlinx.coroutines.CoroutineScope

val PODMAN_DEFAULT_EXECUTABLE: String = when {
  SystemInfo.isWindows -> "podman.exe"
  else -> "podman"
}

const val PODMAN_EXECUTABLE: String = "PodmanConnectionConfigurator.PodmanExecutable"

const val SYSTEM_CONNECTION_NAME: String = "PodmanConnectionConfigurator.PodmanConnectionName"

/**
 * If contributedData is null, reads return null and writes are dropped. Assigning null removes the
 * key rather than storing a null value.
 */
internal var DockerCloudConfiguration.storedPodmanConnectionName
  get() = contributedData?.get(SYSTEM_CONNECTION_NAME)
  set(value) {
    if (value != null) {
      contributedData?.put(SYSTEM_CONNECTION_NAME, value)
    }
    else {
      contributedData?.remove(SYSTEM_CONNECTION_NAME)
    }

  }

internal suspend fun instantiatePodmanConnectionExecutableEditor(coroutineScope: CoroutineScope,
                                                                 onPodmanExecutableSettingsChanged: (String) -> Unit): PodmanConnectionExecutableEditor {
  // The lookup uses a fresh, empty configuration, so it yields the default executable path and
  // ignores stored settings. It yields an empty string when no path is found.
  val defaultPodmanExePath = PodmanService.getInstance().getPodmanConfigurationData(DockerCloudConfiguration())?.podmanCli?.exePath ?: ""
  return PodmanConnectionExecutableEditor(coroutineScope, defaultPodmanExePath, onPodmanExecutableSettingsChanged)
}

internal suspend fun DockerCloudConfiguration.getMandatoryPodmanConfigurationData() : PodmanConfigurationData {
  // Throws IllegalStateException through error() when the service returns null. Use this only
  // where a located Podman executable is required.
  return PodmanService.getInstance().getPodmanConfigurationData(this) ?: error("Podman executable could not be located")
}
