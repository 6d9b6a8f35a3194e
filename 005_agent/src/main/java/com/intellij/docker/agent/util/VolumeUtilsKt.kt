/*
 * Runs commands against a Docker volume by mounting it into a temporary container, and creates and
 * looks up volumes through the agent. performCommandOnVolume first makes sure the image is
 * present, pulling it only when findImageByIdOrTag finds nothing. It then mounts the volume at a
 * fixed path and runs the command there. createVolume depends on findVolumeByName to return the
 * agent's view of the volume it just created.
 */
package com.intellij.docker.agent.util

import com.github.dockerjava.api.model.HostConfig
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.cli.ProcessResult
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommand
import com.intellij.docker.agent.settings.DockerMount
import kotlinx.coroutines.future.await

public suspend fun DockerAgent.performCommandOnVolume(imageTag: String, volumeId: String, command: Array<String>): ProcessResult {
  // A failed lookup is rethrown here, so only a missing image leads to a pull.
  val image = this.findImageByIdOrTag(imageTag).getOrThrow()
  if (image == null) {
    val repoTag: DockerRepoTag = DockerRepoTag.fromString(imageTag)
    this.asyncPullImage(repoTag.toAgentRepositoryConfig()).await()
  }
  // The volume is mounted at this fixed path, which is also the command's working directory.
  val remoteTempVolumePath = "/tmp/cf7684e9-8b94-474c-81e6-9f7dce065121"
  val hostConfigurator: HostConfig.() -> Unit = {
    withMounts(listOf(DockerMount(volumeId, remoteTempVolumePath, "volume").toClientMount()))
  }
  return this.withTemporaryContainer(imageTag, hostConfigurator) { container: DockerAgentContainer ->
    container.execCommand(*command, workingDir = remoteTempVolumePath).await()
  }
}

public suspend fun DockerAgent.performCommandOnVolume(imageTag: String, volume: DockerAgentVolume, command: Array<String>): ProcessResult {
  val volumeName = volume.volume.name
  return this.performCommandOnVolume(imageTag, volumeName, command)
}

public suspend fun DockerAgent.createVolume(name: String): DockerAgentVolume {
  val volumeCmd = this.dockerClient.createVolumeCmd().withName(name)
  val volumeCreateResp = volumeCmd.execOnIO()
  val newVolumeName = volumeCreateResp.getName()!!
  return this.findVolumeByName(newVolumeName) ?: error("Cannot find volume $newVolumeName")
}

public suspend fun DockerAgent.findVolumeByName(name: String): DockerAgentVolume? {
  // A failed volume listing and an unknown name both give null.
  return this.obtainVolumes().map { volumes -> volumes.firstOrNull { it.volume.name == name } }.getOrNull()
}
