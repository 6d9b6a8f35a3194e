// Stand-in for the IDE platform's VFS events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val requestor: Any?) {
  abstract val file: VirtualFile?
  abstract val path: String
}

class VFileContentChangeEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor) {
  override val path: String get() = file.path
  override fun toString(): String = "VfsEvent[contentChange: ${file.path}]"
}
