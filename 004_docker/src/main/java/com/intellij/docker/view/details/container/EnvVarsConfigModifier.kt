package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.util.withEnv

/** Replaces the environment of the create command with [data]. */
internal class EnvVarsConfigModifier : ConfigModifier<DockerEnvVar> {
  override fun modifyConfig(data: List<DockerEnvVar>, config: CreateContainerCmd) {
    // The whole list is spread into the command, in list order.
    config.withEnv(*data.toTypedArray())
  }
}
