/*
 * Default EEL provider: it ignores the configuration and always returns the local machine's EEL
 * API.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.getLocalEel

internal class DockerConnectionConfiguratorEelApiProviderClosure : suspend (DockerCloudConfiguration) -> EelApi {
  override suspend fun invoke(configuration: DockerCloudConfiguration): EelApi {
    return getLocalEel()
  }
}
