// Stand-in for the IDE platform's inline completion suggestion: variants, each a data holder and its elements.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.flow.FlowCollector

class InlineCompletionVariant(val data: UserDataHolderBase, val elements: List<InlineCompletionElement>)

interface InlineCompletionSuggestion {
  suspend fun getVariants(): List<InlineCompletionVariant>

  class Builder {
    val variants = ArrayList<InlineCompletionVariant>()

    suspend fun variant(data: UserDataHolderBase = UserDataHolderBase(), build: suspend FlowCollector<InlineCompletionElement>.() -> Unit) {
      val elements = ArrayList<InlineCompletionElement>()
      // This stub collects a variant's elements into a list at once. The platform keeps each
      // variant's elements as a flow that is collected while the suggestion is shown.
      FlowCollector<InlineCompletionElement> { elements += it }.build()
      variants += InlineCompletionVariant(data, elements)
    }
  }

  companion object {
    val Empty: InlineCompletionSuggestion = object : InlineCompletionSuggestion {
      override suspend fun getVariants(): List<InlineCompletionVariant> = emptyList()
    }

    operator fun invoke(build: suspend Builder.() -> Unit): InlineCompletionSuggestion = object : InlineCompletionSuggestion {
      override suspend fun getVariants(): List<InlineCompletionVariant> = Builder().also { it.build() }.variants
    }
  }
}
