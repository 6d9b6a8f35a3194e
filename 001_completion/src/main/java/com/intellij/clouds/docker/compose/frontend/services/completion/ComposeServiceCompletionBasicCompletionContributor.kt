/*
 * Adds a basic-completion provider for probable compose files that, on one explicit invocation at
 * an empty insertion point, opens the service-completion popup instead of offering ordinary
 * variants. The provider checks the invocation kind and the settings and caret state. It then
 * queues a forced popup refresh on a later UI turn, hides hints on the turn after that, and stops
 * other contributors.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.util.ProcessingContext

internal class ComposeServiceCompletionBasicCompletionContributor : CompletionContributor(), DumbAware {
  init {
    // The pattern only checks that the containing file is a probable compose file; the remaining
    // conditions are checked inside the provider.
    extend(CompletionType.BASIC, BASIC_COMPLETION_PATTERN, PopupCompletionProvider())
  }

  private class PopupCompletionProvider : CompletionProvider<CompletionParameters>() {
    override fun addCompletions(
      parameters: CompletionParameters,
      context: ProcessingContext,
      result: CompletionResultSet
    ) {
      // Only react to a single explicit basic completion invocation
      if (parameters.isAutoPopup || parameters.invocationCount > 1) return

      val editor = parameters.editor
      // Fails when either setting is off, when the document has no compose file behind it, or when
      // text is already typed at the insertion point.
      if (!shouldShowPopupOnBasicCompletion(editor, parameters.offset)) return

      // The work runs later, so the editor may have been disposed by then, which is why each
      // queued step checks it.
      ApplicationManager.getApplication().invokeLater {
        if (editor.isDisposed) return@invokeLater
        ComposeServiceCompletionPopupController.getInstance(editor)?.scheduleRefresh(editor, forceShow = true)
        // Nested so that hints are hidden only after the refresh request has run.
        ApplicationManager.getApplication().invokeLater {
          if (editor.isDisposed) return@invokeLater
          HintManager.getInstance().hideAllHints()
        }
      }
      // Reached only on the popup path, so that later contributors add no variants.
      result.stopHere()
    }
  }
}
