package com.intellij.docker.image

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.merge

/** Asks every image search provider at once for the typed prefix and offers the names as they come; failed look-ups add nothing. */
@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun fillDockerImageCompletion(result: CompletionResultSet) {
  val prefix = result.prefixMatcher.prefix
  DockerImageSearchResultProvider.EP_NAME.extensionList.map { it.queryAsFlow(prefix) }.merge()
    .flatMapConcat(::flatMapSuccessfulResults)
    .collect { result.addElement(LookupElementBuilder.create(it.lookupText).withTypeText(it.description, true)) }
}
