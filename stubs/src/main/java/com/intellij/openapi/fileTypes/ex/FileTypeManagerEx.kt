// Stand-in for the IDE platform's FileTypeManagerEx: the file type of a file name (named by its extension).
package com.intellij.openapi.fileTypes.ex

import com.intellij.openapi.fileTypes.FileType

class FileTypeManagerEx {
  fun getFileTypeByFileName(name: String): FileType = FileType.of(name)

  companion object {
    private val INSTANCE = FileTypeManagerEx()

    @JvmStatic
    fun getInstanceEx(): FileTypeManagerEx = INSTANCE
  }
}
