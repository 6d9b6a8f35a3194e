/*
 * Lists the swarm nodes known to the Docker client, running the command through execOnIO.
 */
package com.intellij.docker.action

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.model.SwarmNode
import com.intellij.docker.agent.util.execOnIO

internal suspend fun isInSwarmMode(client: DockerClient): List<SwarmNode> {
  val cmd = client.listSwarmNodesCmd()
  return cmd.execOnIO()
}
