/*
 * Turns search text into a cold flow of lookup-element batches drawn from the provider's
 * repository nodes. Text containing a colon is treated as a registry prefix: failures are sent
 * straight on, and each successful result goes to a per-registry closure. Other text maps every
 * repository found to an image lookup element.
 */
package com.intellij.docker.registry

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.docker.agent.registry.model.getFullPath
import com.intellij.docker.agent.util.flatCollect
import com.intellij.docker.agent.util.unwrapResults
import com.intellij.docker.view.registry.DockerRegistryProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

internal class DockerRegistryImageSearchResultProviderQueryAsFlowClosure(
  private val text: String,
) : suspend (DockerRegistryProvider) -> Flow<Result<List<DockerSearch.LookupElement>>> {

  /**
   * Returns a Flow of Result<List<LookupElement>>.
   * The final query results are returned as Lists of LookupElements in the Flow.
   * In case of errors and other exceptions, the Flow will send a Result.failure.
   * */
  override suspend fun invoke(registryProvider: DockerRegistryProvider): Flow<Result<List<DockerSearch.LookupElement>>> {
    if (":" in text) {
      // Keeps everything before the last colon, e.g. "host:5000:foo" becomes "host:5000:" and then
      // "host:5000", and "myreg:" becomes "myreg".
      val registryName: String = text.replaceAfterLast(":", "").removeSuffix(":")

      return channelFlow {
        val candidatesFlow = repositoryNodes(registryProvider, registryName)

        // Failures from the repository flow are emitted as Result.failure, and the remaining
        // values go to the closure together with this producer scope.
        candidatesFlow.unwrapResults { throwable -> send(Result.failure(throwable)) }.flatCollect(DockerRegistryImageSearchResultProviderQueryAsFlowClosure1x1x2(this, registryName))
      }
    }
    else {
      // The whole text is the query here, and the node flow is created before the channelFlow
      // starts rather than inside it.
      val candidatesFlow = repositoryNodes(registryProvider, text)

      return channelFlow {
        candidatesFlow.collect { results ->
          val lookupElements = results.map { repositories ->
            repositories.map { DockerSearch.LookupElement(getFullPath(it.repository), null, DockerSearch.LookupElement.Kind.IMAGE) }
          }
          // Result.map passes a failure through unchanged, so errors reach the consumer in the
          // same batch order.
          send(lookupElements)
        }
      }
    }
  }
}
