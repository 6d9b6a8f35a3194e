// Stand-in for the IDE platform's file pointers: a pointer follows its file (or a file under it) across renames and
// moves made through the VFS, telling its listener before and after; it lives until its parent is disposed.
package com.intellij.openapi.vfs.pointers

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileRelocationEvent

class VirtualFilePointerManager private constructor() {
  private class Pointer(@Volatile var path: String) : VirtualFilePointer {
    override fun getFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path)
    override fun getUrl(): String = "file://$path"
    override fun toString(): String = getUrl()
  }

  fun create(url: String, parent: Disposable, listener: VirtualFilePointerListener?): VirtualFilePointer {
    val pointer = Pointer(url.removePrefix("file://"))
    // Only renames and moves reach the listener, whereas the platform also tells it of deletion
    // and creation.
    VirtualFileManager.getInstance().addAsyncFileListener({ events ->
      val moved = events.filterIsInstance<VFileRelocationEvent>()
        .firstOrNull { pointer.path == it.oldPath || pointer.path.startsWith(it.oldPath + "/") } ?: return@addAsyncFileListener null
      object : AsyncFileListener.ChangeApplier {
        override fun beforeVfsChange() {
          listener?.beforeValidityChanged(arrayOf(pointer))
        }

        override fun afterVfsChange() {
          pointer.path = moved.newPath + pointer.path.removePrefix(moved.oldPath)
          listener?.validityChanged(arrayOf(pointer))
        }
      }
    }, parent)
    return pointer
  }

  fun create(file: VirtualFile, parent: Disposable, listener: VirtualFilePointerListener?): VirtualFilePointer = create(file.url, parent, listener)

  companion object {
    private val INSTANCE = VirtualFilePointerManager()

    @JvmStatic
    fun getInstance(): VirtualFilePointerManager = INSTANCE
  }
}
