// Stand-in for the IDE platform's file navigation: opening a file position prints it.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

open class OpenFileDescriptor @JvmOverloads constructor(val project: Project, val file: VirtualFile, val offset: Int = -1) : Navigatable {
  override fun navigate(requestFocus: Boolean) {
    println("[open] ${file.path}${if (offset >= 0) ":$offset" else ""}")
  }
}
