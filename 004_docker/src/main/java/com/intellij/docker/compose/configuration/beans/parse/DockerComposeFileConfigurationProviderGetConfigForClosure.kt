/*
 * Suspending function object that resolves a compose configuration for a cloud configuration. It
 * creates the compose CLI from the configuration, derives a tool-based parser and a key from that
 * CLI, then hands both to the provider and awaits the result.
 */
package com.intellij.docker.compose.configuration.beans.parse

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.parser.DockerComposeConfigurationParser
import kotlinx.coroutines.CoroutineScope

internal class DockerComposeFileConfigurationProviderGetConfigForClosure(
  private val config: DockerCloudConfiguration,
  private val files: List<String>,
  private val envFilePaths: List<String>,
) : suspend (CoroutineScope) -> DockerComposeConfiguration {

  override suspend fun invoke(scope: CoroutineScope): DockerComposeConfiguration {
    val cli = config.createDockerComposeCli()
    val parser: DockerComposeConfigurationParser = cli.createToolBasedParser()
    // The key pairs the CLI's executable path with the requested files, so a different executable
    // or file list gives an unequal key.
    val key = DockerComposeConfigurationKey(cli.exePath, files, envFilePaths)
    // with brings the provider object's extension into scope so computeComposeConfiguration can be
    // called on config; await suspends until the returned promise completes.
    return with(DockerComposeFileConfigurationProvider) { config.computeComposeConfiguration(key, parser) }.promise.await()
  }
}
