/*
 * Binds a DockerCloudConfiguration to a suspend provider, so a call with no arguments yields the
 * EelApi for that configuration.
 */
package com.intellij.docker

import com.intellij.platform.eel.EelApi

internal class DockerCloudConfigurationEelApiProviderClosure1x1x1(
  private val provider: suspend (DockerCloudConfiguration) -> EelApi,
  private val configuration: DockerCloudConfiguration) : suspend () -> EelApi {
  override suspend operator fun invoke(): EelApi = provider(configuration)
}
