/*
 * Reads a file from an Eel environment as a byte channel and can copy it into a local temp file.
 * readFileFromRemoteEnvironment opens the path through that environment's file system. If opening
 * fails, it shows an error notification and returns an already-ended channel instead of throwing.
 * copyFileFromRemoteEnvironment reads through it, so a failed open yields an empty temp file, not
 * an exception.
 */
@file:JvmName("EelVirtualFileResolverKt")

package com.intellij.docker.vfs

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.readFromEel
import com.intellij.docker.utils.writeToLocalFile
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.fs.openForReading
import java.io.File
import java.nio.channels.Pipe
import java.nio.channels.ReadableByteChannel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.readFileFromRemoteEnvironment(remoteFile: FileTreePath): ReadableByteChannel {
  val eelApi = remoteFile.eelApi
  return when (val openedFile = eelApi.fs.openForReading(remoteFile.path).eelIt()) {
    is EelResult.Ok -> {
      val reader = openedFile.value
      readFromEel(reader)
    }
    is EelResult.Error -> {
      Notification("Docker", DockerBundle.message("ShowFiles.notification.content.error.occurred.while.reading.content.for.file", remoteFile.path), NotificationType.ERROR).notify(null)
      // An empty channel: the pipe's sink is closed right away
      withContext(Dispatchers.IO) {
        // Closing the sink right away makes reads from the source report end-of-stream at once.
        Pipe.open().also {
          it.sink().close()
        }
      }.source()
    }
  }
}

internal suspend fun CoroutineScope.copyFileFromRemoteEnvironment(remoteFile: FileTreePath): File {
  val fileContentChannel = readFileFromRemoteEnvironment(remoteFile)
  // A random UUID prefix keeps temp names unique when several remote files share a name.
  val uniqueFileName = UUID.randomUUID().toString()
  return withContext(Dispatchers.IO) {
    // The remote file name is the suffix, which keeps its extension, and true marks the file for
    // deletion when the JVM exits.
    FileUtil.createTempFile(uniqueFileName, remoteFile.path.fileName, true)
  }.also {
    val path = it.toPath()
    writeToLocalFile(fileContentChannel, path)
  }
}
