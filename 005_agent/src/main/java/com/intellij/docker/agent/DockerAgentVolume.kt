package com.intellij.docker.agent

import com.github.dockerjava.api.command.InspectVolumeResponse

interface DockerAgentVolume : DockerAgentApplication {
  val volume: InspectVolumeResponse
}
