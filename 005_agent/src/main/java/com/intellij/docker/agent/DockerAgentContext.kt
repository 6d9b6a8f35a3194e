package com.intellij.docker.agent

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.cli.DockerCliFacade
import java.io.Closeable

/**
 * What an engine object needs from its agent: the agent itself, its client and its CLI.
 */
interface DockerAgentContext {
  val agent: DockerAgent
  /**
   * Owns the connection's transport; closing it ends the client given by client.
   */
  val clientExt: DockerClientExt
  val client: DockerClient
  val cliFacade: DockerCliFacade

  /** The docker-java client of one connection together with the transport it owns. */
  interface DockerClientExt : Closeable {
    val dockerClient: DockerClient
  }
}
