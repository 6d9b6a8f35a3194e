/*
 * Offers Docker Compose service templates as inline gray-text suggestions. isEnabled is a cheap
 * gate: it checks the setting, the file kind, the insertion context and whether any template
 * matches the typed prefix. getSuggestion repeats these checks more strictly and snapshots the
 * context and templates inside read actions. It then builds one variant per template, each
 * carrying its template and insertion context as user data so the insert handler can act on the
 * accepted one.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionGrayTextElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.UserDataHolderBase

/**
 * Inline completion provider for Compose service templates.
 */
class ComposeServiceCompletionInlineCompletionProvider : InlineCompletionProvider {
  override val id: InlineCompletionProviderID = ComposeServiceCompletionInlineCompletion.ID

  /** Inserts accepted service templates. */
  override val insertHandler: InlineCompletionInsertHandler = ComposeServiceCompletionInlineCompletionInsertHandler()

  /** Quick check that the event offset is in a probable Compose file and has matching templates. */
  override fun isEnabled(event: InlineCompletionEvent): Boolean {
    if (!ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled) {
      return false
    }
    // Only document changes, manual calls and direct calls yield an offset. Typing uses the end of
    // the typed range and the others use the caret offset. Any other event type disables the
    // provider.
    val (editor, offset) = when (event) {
      is InlineCompletionEvent.DocumentChange -> event.editor to event.typing.range.endOffset
      is InlineCompletionEvent.ManualCall -> event.editor to event.editor.caretModel.offset
      is InlineCompletionEvent.DirectCall -> event.editor to event.caret.offset
      else -> return false
    }
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return false
    if (!isProbablyDockerComposeFile(file)) return false
    val context = ComposeServiceCompletionEngine.findDocumentInsertionContext(editor.document, offset) ?: return false
    return ComposeServiceCompletionEngine.findTemplatesForInlineCompletion(context.typedPrefix).isNotEmpty()
  }

  /** Builds the read-action snapshot and returns lazy gray-text variants. */
  override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
    if (!ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled) return InlineCompletionSuggestion.Empty
    val expectedFile = readAction {
      FileDocumentManager.getInstance().getFile(request.document)?.takeIf(::isProbablyDockerComposeFile)
    } ?: return InlineCompletionSuggestion.Empty
    val project = request.editor.project ?: return InlineCompletionSuggestion.Empty
    // The project-aware file check runs only here, outside any read action, after the cheaper file
    // check has passed.
    if (!isDockerComposeFile(project, expectedFile)) return InlineCompletionSuggestion.Empty

    val suggestionSnapshot = readAction {
      // The file is looked up again because the two read actions are separate and the document may
      // no longer map to the same file. A mismatch yields no suggestion.
      if (FileDocumentManager.getInstance().getFile(request.document) != expectedFile) return@readAction null
      val context = ComposeServiceCompletionEngine.findDocumentInsertionContext(request.document, request.endOffset)
        ?: return@readAction null
      // An empty prefix produces suggestions only while the popup controller reports an active
      // popup for this editor. A missing controller counts as no popup.
      if (context.typedPrefix.isEmpty() &&
          ComposeServiceCompletionPopupController.getInstance(request.editor)?.hasActivePopup(
            request.editor
          ) != true) {
        return@readAction null
      }
      val templates = ComposeServiceCompletionInlineCompletion.findTemplates(request.event, context)
      if (templates.isEmpty()) null else context to templates
    } ?: return InlineCompletionSuggestion.Empty
    val (context, templates) = suggestionSnapshot

    // The gray text for each variant is computed only when that variant's block runs, not while
    // the suggestion is built.
    return InlineCompletionSuggestion {
      templates.forEach { template ->
        variant(UserDataHolderBase().apply {
          putUserData(ComposeServiceCompletionInlineCompletion.TEMPLATE_KEY, template)
          putUserData(ComposeServiceCompletionInlineCompletion.INSERTION_CONTEXT_KEY, context)
        }) {
          emit(InlineCompletionGrayTextElement(ComposeServiceCompletionEngine.buildInlineCompletionText(context, template)))
        }
      }
    }
  }
}
