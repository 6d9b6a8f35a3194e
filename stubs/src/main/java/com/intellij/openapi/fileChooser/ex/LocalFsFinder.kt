// Stand-in for the IDE platform's local file finder of path completion: finds files by path, and the filter that
// keeps what a file chooser descriptor can choose (folders stay, to go into them).
package com.intellij.openapi.fileChooser.ex

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class LocalFsFinder {
  fun lookup(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path)

  class FileChooserFilter(private val descriptor: FileChooserDescriptor, private val showHidden: Boolean) {
    fun isAccepted(file: VirtualFile): Boolean =
      (showHidden || !file.name.startsWith(".")) && (file.isDirectory || descriptor.chooseFiles)
  }
}
