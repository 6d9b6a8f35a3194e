/*
 * Searches one repository node for the given name and sends the outcome, success or failure, into
 * an enclosing flow's producer channel.
 */
package com.intellij.docker.registry

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

internal class DockerRegistryImageSearchResultProviderQueryAsFlowClosure1x1x2x1(
  private val producerScope: ProducerScope<Result<List<DockerSearch.LookupElement>>>,
  private val node: DockerRepositoryNode,
  private val repositoryName: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val repoSearchResults = safeCatching(DockerRegistryImageSearchResultProviderQueryAsFlowClosure1x1x2x1x1(node, repositoryName))
    // A failure is only logged at debug level; it is still sent, so consumers receive it as
    // Result.failure.
    repoSearchResults.exceptionOrNull()?.let(logger::debug)
    producerScope.send(repoSearchResults)
  }
}
