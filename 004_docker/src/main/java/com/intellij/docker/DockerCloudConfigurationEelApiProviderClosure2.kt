/*
 * Supplies the local EelApi on each call, keeping no state and no configuration.
 */
package com.intellij.docker

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.localEel

internal class DockerCloudConfigurationEelApiProviderClosure2 : suspend () -> EelApi {
  override suspend fun invoke(): EelApi {
    return localEel
  }
}
