/*
 * Keeps one local virtual file per remote path and writes edits of that local copy back to the
 * remote filesystem. getVirtualFile makes the copy through the resolver on first request, caches
 * it and registers a VFS listener for it. Later content changes to its temp file launch
 * commitChangesToRemoteEnvironment on the service scope. moveFile and deleteFile act on the remote
 * filesystem directly, and a successful move re-keys the cached entry.
 */
package com.intellij.docker.vfs

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.writeToEel
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.fs.move
import com.intellij.platform.eel.fs.openForWriting
import com.intellij.platform.eel.path.EelPath
import java.nio.channels.Channels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
internal class RemoteFileService(val coroutineScope: CoroutineScope) : Disposable {

  /**
   * Gets an entry only when the resolver returns a file; a move re-keys it.
   */
  private val remoteFileToVirtualFile: MutableMap<FileTreePath, RemoteVirtualFile> = mutableMapOf()
  /**
   * Lets addFileChangeListener skip files that already have a listener, so each file gets at most
   * one.
   */
  private val changeFileListeners: MutableMap<VirtualFile, AsyncFileListener> = mutableMapOf()
  @Suppress("UnstableApiUsage")
  private val myEelVirtualFileResolver: EelVirtualFileResolver = VirtualFileResolver()

  private fun addFileChangeListener(tmpFile: RemoteVirtualFile) {
    if (changeFileListeners[tmpFile] != null) {
      return
    }

    addFileChangeListenerForVirtualFile(tmpFile)
  }

  private fun addFileChangeListenerForVirtualFile(file: RemoteVirtualFile) {
    val changeFileListener: AsyncFileListener = object : AsyncFileListener {
      override fun prepareChange(events: MutableList<out VFileEvent>): AsyncFileListener.ChangeApplier? {
        for (event in events) {
          // Events are compared with the local temp file. The first matching event in a batch
          // decides the applier, and a batch with no match returns null.
          if (event.file == file.tempFile) {
            return object : AsyncFileListener.ChangeApplier {
              override fun afterVfsChange() {
                // Handle only content changes
                if (event is VFileContentChangeEvent) {
                  // Runs after the VFS change is applied and off the listener, so a failure is
                  // logged and notified instead of being thrown into the VFS.
                  coroutineScope.launch {
                    try {
                      commitChangesToRemoteEnvironment(file)
                    }
                    catch (e: Exception) {
                      LOG.error(e.message)
                      Notification(
                        "Docker",
                        DockerBundle.message("ShowFiles.notification.content.failed.to.commit.changes.to.remote.environment",
                                             e.message),
                        NotificationType.ERROR).notify(null)
                    }
                  }
                }
              }
            }
          }
        }
        return null
      }
    }

    // Passing the service as parent disposable ties the listener's lifetime to the service.
    VirtualFileManager.getInstance().addAsyncFileListener(changeFileListener, this)
    changeFileListeners[file] = changeFileListener
  }

  suspend fun getVirtualFile(remoteFile: FileTreePath): VirtualFile? {
    if (remoteFileToVirtualFile[remoteFile] != null) {
      return remoteFileToVirtualFile[remoteFile]
    }
    else {
      val remoteVirtualFile: RemoteVirtualFile =
        myEelVirtualFileResolver.createTemporaryFile(remoteFile, coroutineScope) as RemoteVirtualFile? ?: return null
      remoteFileToVirtualFile[remoteFile] = remoteVirtualFile

      addFileChangeListener(remoteVirtualFile)

      return remoteVirtualFile
    }
  }

  suspend fun commitChangesToRemoteEnvironment(file: RemoteVirtualFile) {
    val openResult = file.fileTreePath.eelApi.fs.openForWriting(file.fileTreePath.path).eelIt()
    val writer = when (openResult) {
      is EelResult.Ok -> openResult.value
      is EelResult.Error -> throw Exception(openResult.error.message)
    }

    // Without truncating, a shorter edit would leave the old trailing bytes on the remote file.
    writer.truncate(0)

    val channel = Channels.newChannel(file.inputStream)
    writeToEel(channel, writer)
  }

  suspend fun moveFile(remoteFile: FileTreePath, newPath: EelPath) {
    // replaceEverything overwrites an existing target, and followLinks(false) moves a link itself
    // rather than what it points to.
    val result = remoteFile.eelApi.fs.move(remoteFile.path, newPath).replaceEverything().followLinks(false).eelIt()

    when (result) {
      is EelResult.Ok -> {
        // The new key keeps the same eel API and environment title and changes only the path.
        updateVirtualFileMapping(remoteFile, FileTreePath(remoteFile.eelApi, remoteFile.envTitle, newPath))
      }
      is EelResult.Error -> {
        val error = result.error
        // An error that is already a Throwable is rethrown as is; otherwise its text is wrapped.
        throw error as? Throwable ?: RuntimeException(error.toString())
      }
    }
  }

  private fun updateVirtualFileMapping(oldRemoteFile: FileTreePath, newRemoteFile: FileTreePath) {
    val file = remoteFileToVirtualFile.remove(oldRemoteFile)
    if (file != null) {
      // The listener holds this same object and commits to file.fileTreePath, so after a move
      // later edits go to the new path.
      file.fileTreePath = newRemoteFile
      remoteFileToVirtualFile[newRemoteFile] = file
    }
  }

  suspend fun deleteFile(remoteFile: FileTreePath) {
    remoteFile.eelApi.fs.delete(remoteFile.path, true)
  }

  /**
   * Unlike getVirtualFile, this never creates a local copy; a path not opened before gives null.
   */
  fun getCorrespondingVF(remoteFile: FileTreePath): VirtualFile? {
    return remoteFileToVirtualFile[remoteFile]
  }

  /**
   * Listeners were added with this service as parent, so the platform removes them when it is
   * disposed.
   */
  override fun dispose() {
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(RemoteFileService::class.java)
  }
}
