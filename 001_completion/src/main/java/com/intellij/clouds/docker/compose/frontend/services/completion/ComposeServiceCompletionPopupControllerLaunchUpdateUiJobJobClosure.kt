/*
 * Recomputes where service completion would insert text at the caret and refreshes the popup
 * controller with the result. If the document has no backing file, it returns early and the
 * controller is not refreshed. A file that fails either Docker Compose check gets a null context.
 * The context is read under a read action, and the controller is only touched on the EDT.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ComposeServiceCompletionPopupControllerLaunchUpdateUiJobJobClosure(
  private val document: Document,
  private val editor: Editor,
  private val controller: ComposeServiceCompletionPopupController,
  private val forceShow: Boolean,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return
    // Because && short-circuits, the project-level check runs only after the first check passes.
    val context = if (isProbablyDockerComposeFile(file) && isDockerComposeFile(editor.project, file)) {
      readAction { ComposeServiceCompletionEngine.findDocumentInsertionContext(document, editor.caretModel.offset) }
    }
    else {
      null
    }
    withContext(Dispatchers.EDT) {
      controller.refreshComponentsWithContext(editor, context, forceShow)
    }
  }
}
