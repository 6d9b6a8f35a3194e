/*
 * Works out which compose services a devcontainer should run, either from its model or, for an
 * existing container, from its dynamic model or a container label.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.util.nullize

fun DevcontainerJsonModel.computeComposeServicesForRun(): Set<String> {
  check(dockerComposeService != null)
  return computeComposeServicesForRun(dockerComposeService, dockerComposeRunServices)
}

internal fun computeComposeServicesForRun(mainService: String, additionalServices: List<String>?): Set<String> {
  // An empty result means no restriction. Otherwise the main service is added to the list and
  // duplicates collapse.
  return additionalServices.nullize()?.let {
    (it + mainService).toSet()
  } ?: emptySet<String>()
}

internal suspend fun DockerComposeDevcontainer.composeRunServices(): List<String>? {
  return currentDynamicModel()?.dockerComposeRunServices
         ?: agentContainer.containerLabels["com.intellij.devcontainer.compose.services"]?.nullize()?.split(",")
}
