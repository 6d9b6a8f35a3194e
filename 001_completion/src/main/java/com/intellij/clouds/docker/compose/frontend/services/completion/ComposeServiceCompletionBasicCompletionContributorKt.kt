@file:JvmName("ComposeServiceCompletionBasicCompletionContributorKt")

package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ProcessingContext

/**
 * Checks the original file, because completion runs on a copy whose virtual file may be null.
 */
internal val BASIC_COMPLETION_PATTERN = PlatformPatterns.psiElement().with(object : PatternCondition<PsiElement>("probablyDockerComposeFile") {
  override fun accepts(element: PsiElement, context: ProcessingContext): Boolean {
    val file = element.containingFile?.originalFile?.virtualFile ?: return false
    return isProbablyDockerComposeFile(file)
  }
})

/**
 * True only when service completion and its popup option are both on, the document is backed by a
 * probable compose file, and the caret sits at an insertion point with nothing typed yet.
 */
fun shouldShowPopupOnBasicCompletion(editor: Editor, offset: Int): Boolean {
  val settings = ComposeServiceCompletionSettings.getInstance()
  if (!settings.serviceCompletionEnabled || !settings.popupOnBasicCompletionEnabled) return false
  val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return false
  if (!isProbablyDockerComposeFile(file)) return false

  val insertionContext = ComposeServiceCompletionEngine.findDocumentInsertionContext(editor.document, offset) ?: return false
  // A blank prefix means the user has not started a service name; with text typed, normal
  // completion handles it.
  return insertionContext.typedPrefix.isBlank()
}
