/*
 * Adds a "Deployment"-category action that creates a Dockerfile from the internal "Dockerfile"
 * template in the single directory selected in the IDE view. update shows the action only outside
 * Rider, when exactly one valid directory is selected and it has no regular child file named
 * Dockerfile. actionPerformed resolves the same directory and creates the file through an
 * ElementCreator. If the new file is then open in the selected text editor, it selects the file in
 * the view and restores the caret offset.
 */
package com.intellij.docker.action

import com.intellij.CommonBundle
import com.intellij.docker.i18n.DockerBundle
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.ElementCreator
import com.intellij.ide.actions.NewFileActionWithCategory
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.PlatformUtils

/** Action class for creating a new Dockerfile. */
class NewDockerfileAction : DumbAwareAction(), NewFileActionWithCategory {
  override fun getCategory() = "Deployment"

  /**
   * update runs on a background thread, so isAvailable reads only PSI and VFS state.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.setEnabledAndVisible(isAvailable(e))
  }

  override fun actionPerformed(e: AnActionEvent) {
    val psiDir = getPsiDirectory(e) ?: return
    if (psiDir.isValid) {
      val dockerfile = createDockerfile(psiDir) ?: return
      val project = psiDir.project
      val view = e.getData(LangDataKeys.IDE_VIEW)
      val editor = FileEditorManager.getInstance(project).selectedTextEditor
      // The caret is restored only when the selected text editor already shows the new
      // Dockerfile's document.
      if (view != null && editor != null && editor.document == PsiDocumentManager.getInstance(project).getDocument(dockerfile)) {
        // The offset is read before selectElement because selecting the element may move the
        // caret.
        val offset = getOffsetToPreserve(editor)
        view.selectElement(dockerfile)
        // The editor may be disposed while the element is selected, so it is checked again before
        // moving the caret.
        if (offset != -1 && !editor.isDisposed) {
          editor.caretModel.moveToOffset(offset)
        }
      }
    }
  }

  private fun createDockerfile(psiDir: PsiDirectory): PsiFile? {
    val project = psiDir.project
    // The ElementCreator reports creation failures under the common error title; the name it
    // receives is ignored.
    val elementCreator = object : ElementCreator(project, CommonBundle.getErrorTitle()) {
      override fun create(newName: String): Array<PsiElement> {
        val file = doCreate(psiDir) ?: return PsiElement.EMPTY_ARRAY
        return arrayOf(file)
      }

      override fun getActionName(newName: String): String = DockerBundle.message("action.NewDockerfile.text")
    }
    // When doCreate returns null, create yields an empty array, so firstOrNull gives null and
    // actionPerformed stops.
    return elementCreator.tryCreate("Dockerfile").firstOrNull() as PsiFile?
  }

  private fun isAvailable(e: AnActionEvent): Boolean {
    if (PlatformUtils.isRider()) return false
    val psiDir = getPsiDirectory(e)
    if (psiDir != null && psiDir.isValid) {
      val virtualDir = psiDir.virtualFile
      // An existing Dockerfile disables the action, so a second one is never created over it.
      return virtualDir.isValid && virtualDir.isDirectory && findChildDockerfile(virtualDir) == null
    }
    return false
  }

  private fun getPsiDirectory(e: AnActionEvent): PsiDirectory? {
    val directories = e.getData(LangDataKeys.IDE_VIEW)?.directories ?: PsiDirectory.EMPTY_ARRAY
    // No directory or several selected directories yield null, which disables the action and makes
    // actionPerformed return.
    return if (directories.size == 1) directories.first() else null
  }

  private fun getOffsetToPreserve(editor: Editor): Int {
    val offset = editor.caretModel.offset
    // A caret at the document start is not restored: offset 0 maps to -1, while offset 15 stays
    // 15.
    return if (offset == 0) -1 else offset
  }

  private fun doCreate(psiDir: PsiDirectory): PsiFile? {
    val fileTemplateManager = FileTemplateManager.getInstance(psiDir.project)
    val template = fileTemplateManager.getInternalTemplate("Dockerfile")
    return CreateFileFromTemplateAction.createFileFromTemplate("Dockerfile", template, psiDir, null, true, emptyMap())
  }

  private fun findChildDockerfile(dir: VirtualFile): VirtualFile? {
    if (dir.isValid) {
      val dockerfile = dir.findChild("Dockerfile")
      // A directory named Dockerfile does not count, so the action stays available.
      if (dockerfile != null && dockerfile.isValid && !dockerfile.isDirectory) {
        return dockerfile
      }
    }
    return null
  }
}
