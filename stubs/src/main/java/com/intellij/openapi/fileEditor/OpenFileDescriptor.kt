// Stand-in for the IDE platform's file navigation: opening a file position opens the file in the editor with the caret there.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

open class OpenFileDescriptor @JvmOverloads constructor(val project: Project, val file: VirtualFile, val offset: Int = -1) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
  }
}
