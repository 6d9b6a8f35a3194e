/*
 * Called once for each repository node that is found. It keeps only the node whose full path
 * equals repositoryName and launches that repository's tag listing in the producer's scope, so the
 * walk over the nodes never waits for the tags.
 */
package com.intellij.docker.registry

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.docker.agent.registry.model.getFullPath
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/** For the repository named exactly [repositoryName], starts listing its tags into the producer. */
internal class DockerRegistryImageSearchResultProviderQueryAsFlowClosure1x1x2(
  private val producerScope: ProducerScope<Result<List<DockerSearch.LookupElement>>>,
  private val repositoryName: String,
) : suspend (DockerRepositoryNode) -> Unit {
  override suspend fun invoke(node: DockerRepositoryNode) {
    // The match must be exact: with repositoryName "team/app", the node "team/app-base" is
    // skipped.
    if (getFullPath(node.repository) != repositoryName) return
    producerScope.launch(block = DockerRegistryImageSearchResultProviderQueryAsFlowClosure1x1x2x1(producerScope, node, repositoryName))
  }
}
