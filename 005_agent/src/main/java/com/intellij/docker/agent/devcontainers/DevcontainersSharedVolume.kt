/*
 * Looks up a Docker volume by one fixed name through the agent and creates it when the lookup
 * finds none.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.util.createVolume

object DevcontainersSharedVolume {
  private const val SHARED_VOLUME_NAME = "jb_devcontainers_shared_volume"

  /**
   * Returns null both when no volume has that name and when listing volumes fails.
   */
  suspend fun getSharedVolume(agent: DockerAgent): DockerAgentVolume? =
    agent.obtainVolumes().map { volumes -> volumes.firstOrNull { it.volume.name == SHARED_VOLUME_NAME } }.getOrNull()

  suspend fun getOrCreateSharedVolume(agent: DockerAgent): DockerAgentVolume =
      getSharedVolume(agent) ?: agent.createVolume(SHARED_VOLUME_NAME)
}
