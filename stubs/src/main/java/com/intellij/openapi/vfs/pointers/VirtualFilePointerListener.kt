// Stand-in for the IDE platform's file pointer listener: told before and after pointers change (their file renamed,
// moved or deleted).
package com.intellij.openapi.vfs.pointers

interface VirtualFilePointerListener {
  fun beforeValidityChanged(pointers: Array<VirtualFilePointer>) {}
  fun validityChanged(pointers: Array<VirtualFilePointer>) {}
}
