/*
 * Starts the compose services other than the devcontainer's main one. It reads the compose config
 * for the given files, drops the main service, keeps only the model's run services when any are
 * named, and hands the rest to the builder's composeUp.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.ServicesRegistrar
import com.intellij.docker.agent.util.composeConfig
import java.nio.file.Path

internal class ComposeUpOtherServices(
  private val agent: DockerAgent,
  private val files: List<String>,
  private val devcontainerDir: Path,
  private val builder: DockerComposeDevcontainerFromModelBuilder,
  private val service: String,
) {
  suspend fun run() {
    val cli = agent.cliFacade.docker()
    val config = composeConfig(cli, files, devcontainerDir.toString())
    val allServices = config.services.keys
    val servicesForRun = builder.config.devcontainerJsonModel.computeComposeServicesForRun()

    // Example: with services {app, db, cache}, main service app and run set {db, app}, only db
    // starts. With an empty run set, both db and cache start.
    val otherServices =  if (servicesForRun.isEmpty()) {
      allServices - service
    }
    else {
      (allServices - service).filter { it in servicesForRun }
    }

    if (otherServices.isNotEmpty()) {
      val advancedSettings = ServicesRegistrar.get(ServicesRegistrar.ADVANCED_SETTINGS_SERVICE)
      val args = listOfNotNull(
        "--no-recreate".takeIf { advancedSettings?.getBoolean("dev.containers.compose.no.recreate") ?: true },
      )
      builder.composeUp(agent, files, otherServices, devcontainerDir, *args.toTypedArray())
    }
  }
}
