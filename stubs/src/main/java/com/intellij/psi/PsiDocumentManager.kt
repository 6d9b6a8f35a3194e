// Stand-in for the IDE platform's PsiDocumentManager: a file's document is the one FileDocumentManager keeps.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class PsiDocumentManager private constructor() {
  fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }

  companion object {
    private val INSTANCE = PsiDocumentManager()

    /**
     * Ignores the project; the IDE keeps one per project.
     */
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = INSTANCE
  }
}
