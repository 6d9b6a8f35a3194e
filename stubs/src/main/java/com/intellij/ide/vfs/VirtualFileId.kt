// Stand-in for the IDE platform's VirtualFileId: a file named across the front end and back end by its URL.
package com.intellij.ide.vfs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

data class VirtualFileId(val url: String)

fun VirtualFile.rpcId(): VirtualFileId = VirtualFileId(url)

fun VirtualFileId.virtualFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://"))
