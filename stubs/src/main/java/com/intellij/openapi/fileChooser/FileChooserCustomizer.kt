// Stand-in for the IDE platform's file chooser customizers: which paths the chooser shows, and their icons.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.ex.FileTypeManagerEx
import com.intellij.openapi.project.Project
import java.nio.file.Path
import javax.swing.Icon

interface FileChooserCustomizer {
  fun isPathVisible(project: Project?, path: Path): Boolean

  /** An icon found without reading the file, or null for the default one. */
  fun fastGetIcon(project: Project?, filePath: Path): Icon?

  companion object {
    val EP_NAME: ExtensionPointName<FileChooserCustomizer> = ExtensionPointName("com.intellij.fileChooserCustomizer")

    fun getFileIconByName(path: Path): Icon? = FileTypeManagerEx.getInstanceEx().getFileTypeByFileName(path.fileName?.toString() ?: "").icon
  }
}
