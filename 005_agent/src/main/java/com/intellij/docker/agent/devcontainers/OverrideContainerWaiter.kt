/*
 * Suspends until a compose container appears whose service matches and one of whose config files
 * ends in the override file name, then returns that container.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.getComposeData
import com.intellij.docker.agent.util.waitForContainer

internal class OverrideContainerWaiter(
  private val agent: DockerAgent,
  private val service: String,
  private val overrideFileName: String,
) {
  suspend fun run(): DockerAgentContainer = waitForContainer(agent) {
    val composeData = it.getComposeData()
    composeData != null
    && composeData.configFiles.any { file -> file.endsWith(overrideFileName) }
    && composeData.service == service
  }
}
