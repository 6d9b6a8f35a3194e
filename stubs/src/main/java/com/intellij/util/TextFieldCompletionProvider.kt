// Stand-in for the IDE platform's completion of a plain text field: the items for the text before the caret, sorted
// by priority (the console host has no completion popup on text fields; a caller asks for the items).
package com.intellij.util

import com.intellij.codeInsight.completion.CompletionResultSet

abstract class TextFieldCompletionProvider(private val caseInsensitivity: Boolean = false) {
  /** The part of the text before the caret that the items must start with. */
  open fun getPrefix(currentTextPrefix: String): String = currentTextPrefix.substringAfterLast(' ')

  abstract fun addCompletionVariants(text: String, offset: Int, prefix: String, result: CompletionResultSet)

  /** Offers this completion in the field (the host finds it as the field's client property). */
  fun apply(field: javax.swing.JTextField) {
    field.putClientProperty(TextFieldCompletionProvider::class.java, this)
  }

  fun completionItems(text: String, offset: Int): List<com.intellij.codeInsight.lookup.LookupElement> {
    val prefix = getPrefix(text.substring(0, offset))
    val result = CompletionResultSet()
    addCompletionVariants(text, offset, prefix, result)
    return result.lookupElements.filter { it.lookupString.startsWith(prefix, ignoreCase = caseInsensitivity) }.sortedByDescending { it.priority }
  }
}
