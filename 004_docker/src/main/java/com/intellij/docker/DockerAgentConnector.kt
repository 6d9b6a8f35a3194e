/*
 * Connects the Docker agent using pieces built from the cloud configuration: a CLI facade, the
 * connection config and an auth provider factory. The same facade instance goes to the agent and
 * into every auth provider that the factory creates.
 */
package com.intellij.docker

import com.intellij.docker.DockerCloudConfiguration.Companion.hasLocalConnectionConfig
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.auth.DockerRegistryAwareAuthProvider
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.utils.ExternalToolException
import com.intellij.util.EnvironmentUtil

/**
 * Provides a configured Docker agent connection.
 */
class DockerAgentConnector internal constructor(
  private val configuration: DockerCloudConfiguration,
  private val agent: DockerAgent,
) {
  @Throws(ExternalToolException::class)
  suspend fun connect() {
    val cli: DockerCliFacade = object : DockerCliFacade {
      override suspend fun docker(): DockerCli = configuration.createDockerCli()

      override fun general(exePath: String): Cli =
        CliExecutor(exePath, processCreator = configuration.cliProcessCreator, eelApiProvider = configuration.eelApiProvider)

      // Both listed cases read the IDE process's own environment. Any other configuration runs env
      // through the configured executor, so the variables come from wherever that process runs.
      override suspend fun fetchHostEnvs(): Map<String, String> = when {
        configuration.customConfiguratorId == "DockerTcpConnectionConfigurator" -> EnvironmentUtil.getEnvironmentMap()
        configuration.hasLocalConnectionConfig() -> EnvironmentUtil.getEnvironmentMap()
        else -> general("env").execAsyncWithResult(emptyList()).await().stdOut
          .map { it.trim() }
          .associate {
            // Each line is split at its first equals sign, so FOO=a=b gives key FOO and value a=b.
            // A line without one becomes a key with an empty value, and for a duplicate key the
            // later line wins.
            val key = it.substringBefore("=")
            val value = it.substringAfter("=", "")
            key to value
          }
      }
    }

    val connectionConfig = configuration.createConnectionConfig()
    // Each created provider wraps a default provider over the shared facade and the docker config
    // path passed to the creator.
    val authProviderCreator = DockerAuthProvider.Creator { dockerConfigPath ->
      DockerRegistryAwareAuthProvider(DockerAuthProvider.Default(cli, dockerConfigPath))
    }

    return agent.connect(connectionConfig, cli, authProviderCreator)
  }
}
