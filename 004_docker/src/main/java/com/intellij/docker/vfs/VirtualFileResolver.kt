/*
 * Copies the remote file to a local temporary file, then wraps that file's virtual file together
 * with the remote path.
 */
package com.intellij.docker.vfs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import java.io.File

class VirtualFileResolver : EelVirtualFileResolver {
  override suspend fun createTemporaryFile(remoteFile: FileTreePath, scope: CoroutineScope): RemoteVirtualFile {
    val tempFile: File = scope.copyFileFromRemoteEnvironment(remoteFile)
    // The refresh makes the newly written temp file visible to the virtual file system; a null
    // result throws.
    val originalVirtualFile: VirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(tempFile.path)!!
    return RemoteVirtualFile(originalVirtualFile, remoteFile)
  }
}
