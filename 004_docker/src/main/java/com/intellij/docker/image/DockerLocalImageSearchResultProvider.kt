package com.intellij.docker.image

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The images of the local engine, listed by the local docker CLI. */
class DockerLocalImageSearchResultProvider : DockerImageSearchResultProvider() {
  companion object {
    internal val logger = logger<DockerLocalImageSearchResultProvider>()
  }

  override fun queryAsFlow(prefix: String): Flow<Result<List<DockerSearch.LookupElement>>> =
    flow(DockerLocalImageSearchResultProviderQueryAsFlowClosure(prefix))
}
