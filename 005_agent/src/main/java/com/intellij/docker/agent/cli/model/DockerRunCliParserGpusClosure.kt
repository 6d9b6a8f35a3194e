package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.DeviceRequest
import org.apache.commons.cli.Option

class DockerRunCliParserGpusClosure internal constructor(option: Option) : DockerRunCliParserBase.GpuDeviceRequestHandler<CreateContainerCmd>(option) {
  // Each --gpus value adds a request to those already on the host config.
  override fun handleDeviceRequest(request: DeviceRequest) {
    // The host config is created on first use, so later options share it.
    val hostConfig = DockerRunCliParser.findOrCreateHostConfig(cmd)
    // The list is rebuilt with the new request appended; null counts as no requests.
    hostConfig.withDeviceRequests(hostConfig.deviceRequests.orEmpty() + request)
  }
}
