package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.util.withVolumeBindings

/** Replaces the volumes and binds of the create command with [data]. */
internal class VolumesConfigModifier : ConfigModifier<DockerVolumeBinding> {
  override fun modifyConfig(data: List<DockerVolumeBinding>, config: CreateContainerCmd) {
    // The whole list is spread into the command, in list order.
    config.withVolumeBindings(*data.toTypedArray())
  }
}
