/*
 * Links an editor's inline-completion session to the compose service templates. invoke checks the
 * setting, finds the insertion context at the caret and picks a template: the preferred one if it
 * matches the typed prefix, otherwise the first match. It stores that template in the event's
 * additional data and on the editor, then fires a manual-call event through the editor's handler.
 * findTemplates later reads the preferred template back from that event to order the candidates.
 * The query methods only see a session whose provider ID matches and whose context is not
 * disposed, and those that check the setting return nothing when it is off.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

internal object ComposeServiceCompletionInlineCompletion {
  val ID = InlineCompletionProviderID("ComposeServiceCompletionInlineCompletionProvider")

  /**
   * Read back by the insert handler from the insert environment once a suggestion is accepted.
   */
  val TEMPLATE_KEY: Key<ComposeServiceCompletionEngine.ServiceTemplate> =
    Key.create("docker.compose.service.completion.template")

  val INSERTION_CONTEXT_KEY: Key<ComposeServiceCompletionEngine.InsertionContext> =
    Key.create("docker.compose.service.completion.insertion.context")

  private val PREFERRED_TEMPLATE_KEY: Key<ComposeServiceCompletionEngine.ServiceTemplate> =
    Key.create("docker.compose.service.completion.preferred.template")

  /**
   * Kept on the editor rather than the session, so it survives until hide or clearSelection clears
   * it and serves as currentTemplate's fallback.
   */
  private val SELECTED_TEMPLATE_KEY: Key<ComposeServiceCompletionEngine.ServiceTemplate> =
    Key.create("docker.compose.service.completion.selected.template")

  fun getSession(editor: Editor): InlineCompletionSession? {
    val session = InlineCompletionSession.getOrNull(editor) ?: return null
    // A session owned by another provider on the same editor is treated as absent.
    return if (!session.context.isDisposed && session.provider.id == ID) session else null
  }

  fun hasActiveSession(editor: Editor): Boolean =
    ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled && getSession(editor) != null

  fun currentText(editor: Editor): String? {
    if (!ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled) return null
    return getSession(editor)?.context?.takeIf { !it.isDisposed }?.textToInsert()
  }

  fun currentTemplate(editor: Editor): ComposeServiceCompletionEngine.ServiceTemplate? {
    if (!ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled) return null
    return getSession(editor)?.context?.getUserData(TEMPLATE_KEY)
           ?: editor.getUserData(SELECTED_TEMPLATE_KEY)
  }

  fun hide(editor: Editor) {
    getSession(editor)?.takeIf { !it.context.isDisposed }?.let { session ->
      InlineCompletion.getHandlerOrNull(editor)?.hide(session.context)
    }
    // Runs even when no session is active, so a stale editor-level selection is still dropped.
    clearSelection(editor)
  }

  fun clearSelection(editor: Editor) {
    editor.putUserData(SELECTED_TEMPLATE_KEY, null)
  }

  fun invoke(editor: Editor, preferredTemplate: ComposeServiceCompletionEngine.ServiceTemplate? = null): Boolean {
    if (!ComposeServiceCompletionSettings.getInstance().serviceCompletionEnabled) return false

    val event = InlineCompletionEvent.ManualCall(editor, ID, UserDataHolderBase(), null)
    // Returns false before anything is stored when the caret is not at a place where a service can
    // be inserted.
    val context = ComposeServiceCompletionEngine.findDocumentInsertionContext(editor.document, editor.caretModel.offset) ?: return false
    val templates = ComposeServiceCompletionEngine.findTemplatesForInlineCompletion(context.typedPrefix)
    // A preferred template outside the matches is ignored: with matches [A, B] and preferred C, A
    // is chosen; with no matches, invoke returns false.
    val selectedTemplate = preferredTemplate?.takeIf { it in templates } ?: templates.firstOrNull() ?: return false
    event.additionalData.putUserData(PREFERRED_TEMPLATE_KEY, selectedTemplate)
    editor.putUserData(SELECTED_TEMPLATE_KEY, selectedTemplate)

    val handler = InlineCompletion.getHandlerOrNull(editor) ?: return false
    handler.invokeEvent(event)
    return true
  }

  fun findTemplates(
    event: InlineCompletionEvent,
    context: ComposeServiceCompletionEngine.InsertionContext
  ): List<ComposeServiceCompletionEngine.ServiceTemplate> {
    val templates = ComposeServiceCompletionEngine.findTemplatesForInlineCompletion(context.typedPrefix)
    val preferredTemplate = (event as? InlineCompletionEvent.ManualCall)
      ?.additionalData
      ?.getUserData(PREFERRED_TEMPLATE_KEY) ?: return templates
    val preferredIndex = templates.indexOf(preferredTemplate)
    // An index of 0 means the template is already first, and -1 means it no longer matches, so the
    // list is returned as is.
    if (preferredIndex <= 0) return templates

    // Move the preferred template to the front, keeping the order of the others
    return buildList(templates.size) {
      add(preferredTemplate)
      addAll(templates.subList(0, preferredIndex))
      addAll(templates.subList(preferredIndex + 1, templates.size))
    }
  }
}
