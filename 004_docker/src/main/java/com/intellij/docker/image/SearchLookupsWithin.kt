package com.intellij.docker.image

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.docker.agent.util.safeCatching

/** Docker Hub's names for [prefix] through the provider's search; a failed request is a failed result. */
internal suspend fun searchLookupsWithin(provider: DockerDefaultImageSearchResultProvider, prefix: String): Result<List<DockerSearch.LookupElement>> =
  safeCatching { provider.mySearch.searchForCompletions(prefix) }
