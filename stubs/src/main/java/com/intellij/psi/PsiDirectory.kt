// Stand-in for the IDE platform's PsiDirectory: a folder of the project.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

/**
 * A class here, where the platform's PsiDirectory is an interface.
 */
class PsiDirectory(private val project: Project, val virtualFile: VirtualFile) : UserDataHolderBase(), PsiElement {
  val isValid: Boolean get() = virtualFile.isValid
  val name: String get() = virtualFile.name

  override fun getProject(): Project = project
  override fun getContainingFile(): PsiFile? = null
  override fun getText(): String? = null

  companion object {
    @JvmField val EMPTY_ARRAY: Array<PsiDirectory> = emptyArray()
  }
}
