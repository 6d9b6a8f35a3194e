// Stand-in for the IDE platform's VFS helpers.
package com.intellij.openapi.vfs

import java.nio.file.Path

/**
 * Both lookups ignore refreshIfNeeded, where the platform refreshes and looks again when asked.
 */
object VfsUtil {
  @JvmStatic
  fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)

  @JvmStatic
  fun findFileByIoFile(file: java.io.File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)
}
