// Stand-in for the connector's file access on a remote host, with the progress callback of a transfer.
package com.jetbrains.gateway.ssh.deploy

import java.io.OutputStream

fun interface TransferProgressTracker {
  fun onProgress(bytes: Long)
}

interface HostFileAccessor {
  suspend fun downloadFileToLocalStream(remotePath: String, targetStream: OutputStream, progressCallback: TransferProgressTracker?)
}
