package com.intellij.docker.image

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.Flow

/** A source of image names for completion: Docker Hub, the local images, the configured registries. */
abstract class DockerImageSearchResultProvider {
  companion object {
    val EP_NAME: ExtensionPointName<DockerImageSearchResultProvider> = ExtensionPointName("com.intellij.docker.imageSearchResultProvider")
  }

  /** The names for the typed [prefix], as results: a failed look-up is one failure, not an exception. */
  abstract fun queryAsFlow(prefix: String): Flow<Result<List<DockerSearch.LookupElement>>>
}
