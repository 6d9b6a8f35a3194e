// Stand-in for the IDE platform's VirtualFileManager: asynchronous listeners are told when a file's content is
// written through the VFS (LocalFileSystem fires it when an output stream closes).
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.util.concurrent.CopyOnWriteArrayList

open class VirtualFileManager {
  private val asyncListeners = CopyOnWriteArrayList<AsyncFileListener>()

  fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: Disposable) {
    asyncListeners += listener
    Disposer.register(parentDisposable) { asyncListeners -= listener }
  }

  /** Refreshes the file systems (the console host's VFS reads the disk each time: nothing to do). */
  fun refreshWithoutFileWatcher(asynchronous: Boolean) {}

  /**
   * Any other protocol is taken as a local path here, whereas the platform picks that protocol's
   * file system.
   */
  fun findFileByUrl(url: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://"))

  /** Runs the listeners around an applied change, as the VFS does. */
  fun fireEvents(events: List<VFileEvent>, applyChange: Runnable) {
    val appliers = asyncListeners.mapNotNull { it.prepareChange(events.toMutableList()) }
    appliers.forEach { it.beforeVfsChange() }
    applyChange.run()
    appliers.forEach { it.afterVfsChange() }
  }

  fun fireContentChanged(requestor: Any?, file: VirtualFile) {
    if (asyncListeners.isEmpty()) return
    fireEvents(listOf(VFileContentChangeEvent(requestor, file))) {}
  }

  companion object {
    private val INSTANCE = VirtualFileManager()

    @JvmStatic
    fun getInstance(): VirtualFileManager = INSTANCE
  }
}
