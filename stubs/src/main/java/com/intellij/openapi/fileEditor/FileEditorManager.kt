// Stand-in for the IDE platform's FileEditorManager: the console host shows no editors of its own here, so an opened
// file is printed and no text editor is selected.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import host.ConsoleIO

class FileEditorManager private constructor() {
  val selectedTextEditor: Editor? get() = null

  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    ConsoleIO.out.println("Opened ${file.path}")
  }

  companion object {
    private val INSTANCE = FileEditorManager()

    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = INSTANCE
  }
}
