// Stand-in for the IDE platform's inline completion session: the shown suggestion of one editor.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolder

class InlineCompletionContext(val offset: Int, val elements: List<InlineCompletionElement>, data: UserDataHolder) : UserDataHolder by data {
  var isDisposed: Boolean = false

  fun textToInsert(): String = elements.joinToString("") { it.text }
}

class InlineCompletionSession(val provider: InlineCompletionProvider, val context: InlineCompletionContext) {
  companion object {
    fun getOrNull(editor: Editor): InlineCompletionSession? = InlineCompletion.getHandlerOrNull(editor)?.session
  }
}
