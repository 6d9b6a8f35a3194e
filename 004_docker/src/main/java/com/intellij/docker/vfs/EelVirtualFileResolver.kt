/*
 * Contract for turning a remote file into a temporary virtual file, or null.
 */
package com.intellij.docker.vfs

import kotlinx.coroutines.CoroutineScope

interface EelVirtualFileResolver {
  suspend fun createTemporaryFile(remoteFile: FileTreePath, scope: CoroutineScope): RemoteVirtualFile?
}
