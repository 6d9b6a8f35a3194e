/*
 * An Up/Down editor action handler that first tries to move the Compose service completion popup
 * selection and otherwise passes the key to the handler it wraps. Subclasses only fix the
 * direction.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal abstract class ComposeServiceCompletionPopupSelectionHandler(
  private val baseHandler: EditorActionHandler?,
  private val direction: Int,
) : EditorActionHandler() {

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    val controller = ComposeServiceCompletionPopupController.getInstance(editor)
    // A true result means the popup used the key, so the base handler must not also move the
    // caret.
    if (controller != null && controller.selectPopupItem(editor, direction)) {
      return
    }

    if (baseHandler?.isEnabled(editor, caret, dataContext) == true) {
      baseHandler.execute(editor, caret, dataContext)
    }
  }

  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
    val controller = ComposeServiceCompletionPopupController.getInstance(editor)
    // Reporting enabled while a popup or inline session is active keeps the key coming here even
    // when the base handler is disabled.
    if (controller?.hasActivePopup(editor) == true || ComposeServiceCompletionInlineCompletion.hasActiveSession(editor)) {
      return true
    }
    return baseHandler?.isEnabled(editor, caret, dataContext) == true
  }
}
