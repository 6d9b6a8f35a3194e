// Stand-in for the IDE platform's PSI manager: a project's files as PSI files.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

class PsiManager private constructor(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.isValid) return null
    return object : UserDataHolderBase(), PsiFile {
      override fun getVirtualFile(): VirtualFile = file
      override fun getName(): String = file.name
      override fun getProject(): Project = this@PsiManager.project
      override fun getContainingFile(): PsiFile = this
      override fun getText(): String = String(file.contentsToByteArray(), file.charset)
    }
  }

  companion object {
    /**
     * Each call gives a new manager, where the platform keeps one per project.
     */
    @JvmStatic
    fun getInstance(project: Project): PsiManager = PsiManager(project)
  }
}
