package com.intellij.docker.agent.util

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.compose.beans.DockerComposeConfiguration
import com.intellij.docker.agent.compose.parser.ToolBasedDockerComposeConfigurationParser
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** What compose wrote on a container it created: its project, service, config files and working folder. */
data class ComposeData(val project: String, val service: String, val configFiles: List<String>, val workingDir: String?)

fun DockerAgentContainer.getComposeData(): ComposeData? {
  val labels = containerLabels
  return ComposeData(
    project = labels["com.docker.compose.project"] ?: return null,
    service = labels["com.docker.compose.service"] ?: return null,
    configFiles = labels["com.docker.compose.project.config_files"]?.split(",")?.filter { it.isNotBlank() }.orEmpty(),
    workingDir = labels["com.docker.compose.project.working_dir"],
  )
}

/** The first container of the engine that [predicate] accepts, waited for (polling) up to [timeoutMillis]. */
suspend fun waitForContainer(agent: DockerAgent, timeoutMillis: Long = 120_000, predicate: (DockerAgentContainer) -> Boolean): DockerAgentContainer =
  withTimeout(timeoutMillis) {
    while (true) {
      agent.obtainContainers().getOrNull()?.firstOrNull(predicate)?.let { return@withTimeout it }
      delay(500)
    }
    @Suppress("UNREACHABLE_CODE") error("unreachable")
  }

/** The merged configuration of compose [files] as `docker compose config` gives it. */
suspend fun composeConfig(cli: DockerCli, files: List<String>, workingDir: String): DockerComposeConfiguration =
  ToolBasedDockerComposeConfigurationParser(cli).parseBean(files) ?: error("No compose configuration in $files ($workingDir)")
