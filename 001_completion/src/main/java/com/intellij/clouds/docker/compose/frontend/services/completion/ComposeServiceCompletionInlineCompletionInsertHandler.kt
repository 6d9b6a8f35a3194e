/*
 * After an inline suggestion is accepted, replaces the text from the start of the line to the end
 * of the inserted range with the full template. It then logs the insertion, noting whether the
 * popup was visible. Nothing happens unless both the template and insertion context are present on
 * the environment.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment
import com.intellij.codeInsight.inline.completion.InlineCompletionInsertHandler
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement

internal class ComposeServiceCompletionInlineCompletionInsertHandler : InlineCompletionInsertHandler {
  override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {
    val template = environment.getUserData(ComposeServiceCompletionInlineCompletion.TEMPLATE_KEY) ?: return
    val context = environment.getUserData(ComposeServiceCompletionInlineCompletion.INSERTION_CONTEXT_KEY) ?: return
    // Read before the replacement, so the logged flag reflects the popup state at the moment of
    // acceptance.
    val popupWasShown = ComposeServiceCompletionPopupController.getInstance(environment.editor)?.hasActivePopup(environment.editor) == true

    ComposeServiceCompletionEngine.replaceRangeWithTemplate(
      editor = environment.editor,
      startOffset = context.lineStartOffset,
      endOffset = environment.insertedRange.endOffset,
      indent = context.indent,
      template = template
    )
    ComposeServiceCompletionUsageCollector.logTemplateInserted(popupWasShown)
  }
}
