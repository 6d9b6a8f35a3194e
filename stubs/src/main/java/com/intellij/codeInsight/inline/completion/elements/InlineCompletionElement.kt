// Stand-in for the IDE platform's inline completion elements: pieces of text shown in gray.
package com.intellij.codeInsight.inline.completion.elements

interface InlineCompletionElement {
  val text: String
}

class InlineCompletionGrayTextElement(override val text: String) : InlineCompletionElement
