/*
 * Binds one DockerCloudConfiguration to a two-argument process provider, so callers can start a
 * Process by passing only a GeneralCommandLine.
 */
package com.intellij.docker

import com.intellij.execution.configurations.GeneralCommandLine

internal class DockerCloudConfigurationCliProcessCreatorClosure1x1x1(
  private val provider: suspend (DockerCloudConfiguration, GeneralCommandLine) -> Process,
  private val configuration: DockerCloudConfiguration) : suspend (GeneralCommandLine) -> Process {
  override suspend operator fun invoke(generalCommandLine: GeneralCommandLine): Process = provider(configuration, generalCommandLine)
}
