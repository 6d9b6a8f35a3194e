/*
 * A no-argument suspend function that takes no configuration and always returns the local EelApi.
 */
package com.intellij.docker

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.localEel

internal class DockerCloudConfigurationEelApiProviderClosure1x2 : suspend () -> EelApi {
  override suspend fun invoke(): EelApi {
    return localEel
  }
}
