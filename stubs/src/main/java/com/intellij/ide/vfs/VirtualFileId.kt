// Stand-in for the IDE platform's virtual file id, used to name a file across the front-end/backend boundary.
package com.intellij.ide.vfs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.Serializable

@Serializable
data class VirtualFileId(val path: String)

fun VirtualFile.rpcId(): VirtualFileId = VirtualFileId(path)

fun VirtualFileId.virtualFile(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(path)
