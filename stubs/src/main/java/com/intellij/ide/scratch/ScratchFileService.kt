// Stand-in for the IDE platform's ScratchFileService: each root type's folder under the scratch path.
package com.intellij.ide.scratch

import com.intellij.openapi.application.PathManager

open class ScratchFileService {
  fun getRootPath(rootType: RootType): String = PathManager.getScratchPath() + "/" + rootType.id

  companion object {
    private val INSTANCE = ScratchFileService()

    @JvmStatic
    fun getInstance(): ScratchFileService = INSTANCE
  }
}
