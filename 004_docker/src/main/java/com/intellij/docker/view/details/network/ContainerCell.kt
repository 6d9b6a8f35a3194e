package com.intellij.docker.view.details.network

import com.github.dockerjava.api.model.Network
import com.intellij.docker.runtimes.DockerApplicationRuntime

/** A row of the network's containers: the container and its endpoint in the network. */
internal data class ContainerCell(val container: DockerApplicationRuntime, val config: Network.ContainerNetworkConfig)
