/*
 * Suspending function object that runs the supplied parser over a key's configuration and env file
 * lists and returns the parsed compose configuration.
 */
package com.intellij.docker.compose.configuration.beans.parse

import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.parser.DockerComposeConfigurationParser
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

internal class DockerComposeFileConfigurationProviderCompanionComputeComposeConfigurationClosure3x1(
  private val parser: DockerComposeConfigurationParser,
  private val key: DockerComposeConfigurationKey,
) : suspend (CoroutineScope) -> DockerComposeConfiguration {

  override suspend fun invoke(scope: CoroutineScope): DockerComposeConfiguration {
    // Configuration paths are passed first and env paths second; a null parse result becomes an
    // IOException naming the configuration paths, so a successful call never returns null.
    return parser.parse(key.configurationFilePaths, key.envFilePaths)
      ?: throw IOException("No compose configuration read from ${key.configurationFilePaths}")
  }
}
