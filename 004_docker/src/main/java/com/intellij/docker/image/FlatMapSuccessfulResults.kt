/*
 * Turns one search result into a flow of its lookup elements; a failed result becomes an empty
 * flow.
 */
package com.intellij.docker.image

import com.intellij.docker.agent.image.search.DockerSearch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

internal fun flatMapSuccessfulResults(result: Result<List<DockerSearch.LookupElement>>): Flow<DockerSearch.LookupElement> {
  return result.getOrNull()?.asFlow() ?: emptyFlow()
}
