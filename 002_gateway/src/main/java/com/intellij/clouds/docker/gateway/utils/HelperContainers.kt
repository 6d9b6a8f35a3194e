package com.intellij.clouds.docker.gateway.utils

import com.github.dockerjava.api.model.HostConfig
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.withTemporaryContainer

/** Images of the throw-away containers that do work for a dev container beside it (the backend download needs a shell and tar). */
enum class HelperImage(val tag: String) {
  /**
   * The tag goes to the engine unchanged, so the helper is whatever busybox:latest resolves to
   * there.
   */
  BackendDownload("busybox:latest"),
}

/** Runs [block] with a running helper container of [image] (host config set by [configure]), removed afterwards. */
suspend fun <T> withHelperContainer(agent: DockerAgent, image: HelperImage, configure: HostConfig.() -> Unit,
                                    block: suspend (DockerAgentContainer) -> T): T =
  agent.withTemporaryContainer(image.tag, configure, block)
