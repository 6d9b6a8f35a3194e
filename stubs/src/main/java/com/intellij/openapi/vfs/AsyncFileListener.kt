// Stand-in for the IDE platform's asynchronous VFS listener: told about file events before they are applied.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

fun interface AsyncFileListener {
  fun prepareChange(events: MutableList<out VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun beforeVfsChange() {}
    fun afterVfsChange() {}
  }
}
