// Stand-in for the IDE platform's create-from-template action: writes the template's text to a new file of the
// folder (its name plus the template's extension) and opens it.
package com.intellij.ide.actions

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import host.HostPsiFile

object CreateFileFromTemplateAction {
  @JvmStatic
  fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory, defaultTemplateProperty: String?,
                             openFile: Boolean, liveTemplateDefaultValues: Map<String, String>): PsiFile? {
    val fileName = if (template.extension.isEmpty() || name.endsWith(".${template.extension}")) name else "$name.${template.extension}"
    val file = dir.virtualFile.createChildData(CreateFileFromTemplateAction, fileName)
    // Writes the raw template text; the platform fills its variables first.
    file.setBinaryContent(template.text.toByteArray())
    if (openFile) FileEditorManager.getInstance(dir.project).openFile(file, true)
    return HostPsiFile(dir.project, file, FileDocumentManager.getInstance().getDocument(file))
  }
}
