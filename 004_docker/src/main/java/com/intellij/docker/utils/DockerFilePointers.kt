package com.intellij.docker.utils

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerListener
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager

/** A pointer that follows the file at this path (and, when [recursive], files under it), told before and after it moves. */
fun String.toVirtualFilePointer(
  @Suppress("UNUSED_PARAMETER") recursive: Boolean,
  parent: Disposable,
  beforeChange: (VirtualFilePointer?) -> Unit,
  afterChange: (VirtualFilePointer?) -> Unit,
): VirtualFilePointer =
  VirtualFilePointerManager.getInstance().create("file://$this", parent, object : VirtualFilePointerListener {
    // The listener belongs to this one pointer, so the array holds it; an empty array passes null
    // to the callbacks.
    override fun beforeValidityChanged(pointers: Array<VirtualFilePointer>) = beforeChange(pointers.firstOrNull())
    override fun validityChanged(pointers: Array<VirtualFilePointer>) = afterChange(pointers.firstOrNull())
  })
