/*
 * Asks an agent for its containers and turns a failed request into an empty array, so callers
 * never need to handle an error result.
 */
package com.intellij.docker.settings

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer

internal class DockerLinkConfigurableContainerNamesLoaderRunContainersClosure2x1x1x1 : suspend (DockerAgent) -> Array<DockerAgentContainer> {
  override suspend fun invoke(agent: DockerAgent): Array<DockerAgentContainer> {
    return agent.obtainContainers().getOrNull() ?: emptyArray()
  }
}
