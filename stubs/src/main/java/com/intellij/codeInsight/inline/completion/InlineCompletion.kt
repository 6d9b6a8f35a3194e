// Stand-in for the IDE platform's inline completion: providers come from plugin.xml; a handler per editor asks the
// first enabled provider for a suggestion, keeps its first variant as the session (gray text at the offset) and
// inserts it on accept.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.runBlocking

data class InlineCompletionProviderID(val id: String)

class TypingEvent(val typed: String, val range: TextRange)

sealed interface InlineCompletionEvent {
  class DocumentChange(val typing: TypingEvent, val editor: Editor) : InlineCompletionEvent
  class ManualCall(val editor: Editor, val providerId: InlineCompletionProviderID, val additionalData: UserDataHolder, val requestData: Any?) : InlineCompletionEvent
  class DirectCall(val editor: Editor, val caret: Caret, val context: DataContext? = null) : InlineCompletionEvent
}

class InlineCompletionRequest(val event: InlineCompletionEvent, val editor: Editor, val document: Document, val startOffset: Int, val endOffset: Int)

interface InlineCompletionInsertHandler {
  fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {}
}

class InlineCompletionInsertEnvironment(val editor: Editor, val insertedRange: TextRange, data: UserDataHolder) : UserDataHolder by data

interface InlineCompletionProvider {
  val id: InlineCompletionProviderID
  val insertHandler: InlineCompletionInsertHandler get() = object : InlineCompletionInsertHandler {}
  fun isEnabled(event: InlineCompletionEvent): Boolean
  suspend fun getSuggestion(request: InlineCompletionRequest): com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion

  companion object {
    val EP_NAME = ExtensionPointName<InlineCompletionProvider>("com.intellij.inline.completion.provider")
  }
}

class InlineCompletionHandler(private val editor: Editor) {
  var session: InlineCompletionSession? = null
    private set

  fun invokeEvent(event: InlineCompletionEvent) {
    session?.let { hide(it.context) }
    val provider = InlineCompletionProvider.EP_NAME.extensionList.firstOrNull {
      (event !is InlineCompletionEvent.ManualCall || it.id == event.providerId) && it.isEnabled(event)
    } ?: return
    val offset = when (event) {
      is InlineCompletionEvent.DocumentChange -> event.typing.range.endOffset
      is InlineCompletionEvent.ManualCall -> editor.caretModel.offset
      is InlineCompletionEvent.DirectCall -> event.caret.offset
    }
    val request = InlineCompletionRequest(event, editor, editor.document, offset, offset)
    // This stub waits for the suggestion on the calling thread with runBlocking. The platform
    // computes suggestions in a background coroutine and does not block the caller.
    val variant = runBlocking { provider.getSuggestion(request).getVariants() }.firstOrNull { it.elements.isNotEmpty() } ?: return
    session = InlineCompletionSession(provider, InlineCompletionContext(offset, variant.elements, variant.data))
  }

  fun hide(context: InlineCompletionContext) {
    context.isDisposed = true
    if (session?.context === context) session = null
  }

  /** Accepts the shown suggestion: inserts its text at its offset, then runs the provider's insert handler. */
  fun insert() {
    val current = session ?: return
    val context = current.context
    val text = context.textToInsert()
    editor.document.insertString(context.offset, text)
    editor.caretModel.moveToOffset(context.offset + text.length)
    hide(context)
    current.provider.insertHandler.afterInsertion(
      InlineCompletionInsertEnvironment(editor, TextRange(context.offset, context.offset + text.length), context), context.elements)
  }
}

object InlineCompletion {
  private val HANDLER = Key.create<InlineCompletionHandler>("inline.completion.handler")

  /**
   * This stub creates and stores a handler on first use, so it never gives null. The platform
   * gives null for an editor that has no inline completion handler installed.
   */
  fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? =
    editor.getUserData(HANDLER) ?: InlineCompletionHandler(editor).also { editor.putUserData(HANDLER, it) }
}
