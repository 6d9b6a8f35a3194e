/*
 * Streams Docker image search results for a prefix, allowing the search 15 seconds.
 */
package com.intellij.docker.image

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout

class DockerDefaultImageSearchResultProvider : DockerImageSearchResultProvider() {

  companion object {
    private val logger = logger<DockerDefaultImageSearchResultProvider>()
  }

  /**
   * Creates the DockerSearch on first use rather than when the provider is constructed.
   */
  internal val mySearch: DockerSearch by lazy {
    DockerSearch()
  }

  override fun queryAsFlow(prefix: String): Flow<Result<List<DockerSearch.LookupElement>>> = flow {
    // On timeout, withTimeout throws TimeoutCancellationException to the collector instead of
    // emitting a failed Result.
    withTimeout(15000) {
      emit(searchLookupsWithin(this@DockerDefaultImageSearchResultProvider, prefix))
    }
  }
}
