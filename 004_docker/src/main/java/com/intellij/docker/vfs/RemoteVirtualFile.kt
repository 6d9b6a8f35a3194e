package com.intellij.docker.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.InputStream
import java.io.OutputStream

/**
 * A temporary file that represents a file on the remote environment.
 */
@Suppress("UnstableApiUsage")
class RemoteVirtualFile(
  val tempFile: VirtualFile,
  var fileTreePath: FileTreePath,
) : VirtualFile() {

  /**
   * The title to use for the presentable name of the file.
   */
  override fun getPresentableName() = "${fileTreePath.envTitle}: ${fileTreePath.path.fileName}"

  /**
   * The file url in the temporary file system.
   */
  override fun getUrl(): String = tempFile.url

  /**
   * The file path on the remote machine (not the path in the temp file system)
   */
  override fun getPath(): String = fileTreePath.path.toString()

  /**
   * The name in the temp file system. The name matches the name on the remote machine.
   */
  override fun getName(): String = tempFile.name

  /**
   * Filesystem, parent and children all come from the temp copy, so navigating away from this file
   * leaves the remote path behind.
   */
  override fun getFileSystem(): VirtualFileSystem = tempFile.fileSystem

  override fun getParent(): VirtualFile? = tempFile.parent

  override fun getChildren(): Array<VirtualFile> = tempFile.children

  /**
   * Writes go to the temp copy only; nothing here pushes the new contents back to the remote
   * environment.
   */
  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    tempFile.getOutputStream(requestor, newModificationStamp, newTimeStamp)

  /**
   * Content always reads from the local temp copy, so it reflects the remote file only as of the
   * copy.
   */
  override fun getInputStream(): InputStream = tempFile.getInputStream()

  override fun contentsToByteArray(): ByteArray = tempFile.contentsToByteArray()

  override fun isWritable(): Boolean = tempFile.isWritable

  override fun isDirectory(): Boolean = tempFile.isDirectory

  /**
   * Validity and existence follow the temp copy; deleting the temp file makes this wrapper invalid
   * even if the remote file still exists.
   */
  override fun isValid(): Boolean = tempFile.isValid

  override fun getTimeStamp(): Long = tempFile.timeStamp

  override fun getLength(): Long = tempFile.length

  /**
   * Refresh reloads the temp copy from local disk, not from the remote environment.
   */
  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) =
    tempFile.refresh(asynchronous, recursive, postRunnable)

  override fun getModificationStamp(): Long = tempFile.modificationStamp

  override fun getFileType(): FileType = tempFile.fileType

  override fun exists(): Boolean = tempFile.exists()
}
