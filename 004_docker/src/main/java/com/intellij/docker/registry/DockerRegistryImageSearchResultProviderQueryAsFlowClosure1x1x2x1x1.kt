/*
 * Builds lookup elements of the tag kind from the repository node's tag nodes, keeping their
 * order.
 */
package com.intellij.docker.registry

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import kotlinx.coroutines.CoroutineScope

/** The repository's tags as "repository:tag". */
internal class DockerRegistryImageSearchResultProviderQueryAsFlowClosure1x1x2x1x1(
  private val node: DockerRepositoryNode,
  private val repositoryName: String,
) : suspend (CoroutineScope) -> List<DockerSearch.LookupElement> {
  /**
   * The scope is unused. For example, repository "app" with tags "1.0" and "dev" gives "app:1.0"
   * and then "app:dev".
   */
  override suspend fun invoke(scope: CoroutineScope): List<DockerSearch.LookupElement> =
    node.getTagNodes().map { DockerSearch.LookupElement("$repositoryName:${it.tag.name}", null, DockerSearch.LookupElement.Kind.TAG) }
}
