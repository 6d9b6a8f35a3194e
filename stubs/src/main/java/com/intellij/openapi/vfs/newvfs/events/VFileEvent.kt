// Stand-in for the IDE platform's VFS events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

/**
 * Events here carry no refresh or save flags, unlike the platform's.
 */
abstract class VFileEvent(val requestor: Any?) {
  abstract val file: VirtualFile?
  abstract val path: String
}

/**
 * No old or new stamps or lengths, unlike the platform's event.
 */
class VFileContentChangeEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor) {
  override val path: String get() = file.path
  override fun toString(): String = "VfsEvent[contentChange: ${file.path}]"
}

/** A file renamed (its name property changed) or moved: its path before and after. */
abstract class VFileRelocationEvent(requestor: Any?, override val file: VirtualFile, val oldPath: String, val newPath: String) : VFileEvent(requestor) {
  override val path: String get() = oldPath
}

class VFilePropertyChangeEvent(requestor: Any?, file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?, oldPath: String, newPath: String)
  : VFileRelocationEvent(requestor, file, oldPath, newPath) {
  override fun toString(): String = "VfsEvent[property($propertyName) changed for '$oldPath': oldValue = '$oldValue', newValue = '$newValue']"
}

class VFileMoveEvent(requestor: Any?, file: VirtualFile, val oldParent: VirtualFile, val newParent: VirtualFile, oldPath: String, newPath: String)
  : VFileRelocationEvent(requestor, file, oldPath, newPath) {
  override fun toString(): String = "VfsEvent[move ${file.name} from ${oldParent.path} to ${newParent.path}]"
}
