/*
 * Presents a running container's files as a read-only virtual file system: folders are listed by
 * running ls in the container and file contents read with cat, each through exec, whose failures
 * become IOExceptions. Listings are cached per absolute path until the whole system or that folder
 * is refreshed, while file contents are never cached. Create, delete, rename, move and file output
 * streams all throw.
 */
package com.intellij.docker.vfs

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.newvfs.impl.VirtualDirectoryImpl
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException

/**
 * The files of a running container, read through exec (`ls` lists a folder, `cat` reads a file). Read-only:
 * DockerWritingAccessProvider refuses writing to its files. A folder's listing is kept until [refresh].
 */
class DockerFileSystem(private val runtime: DockerApplicationRuntime) : VirtualFileSystem() {
  /**
   * Absolute folder path to its cached children; a failed listing is cached as empty too.
   */
  private val listings = ConcurrentHashMap<String, Array<VirtualFile>>()

  /**
   * The root has no parent and an empty name, so both its path and its displayed name are "/".
   */
  val root: VirtualFile = Directory(null, "")

  fun getPathInsideContainer(file: VirtualFile): String = file.path

  override fun getProtocol(): String = "docker"

  override fun isReadOnly(): Boolean = true

  override fun refresh(asynchronous: Boolean) = listings.clear()

  /**
   * Resolves from the root through each folder's children, so folders on the way that are not yet
   * cached get listed.
   */
  override fun findFileByPath(path: String): VirtualFile? = root.findFileByRelativePath(path)

  /**
   * Blocks until the exec output is complete; the future's ExecutionException is unwrapped so
   * callers see an IOException carrying the underlying cause and its message.
   */
  private fun exec(vararg command: String): ByteArray = try {
    runtime.captureExecOutput(arrayOf(*command), false).get()
  }
  catch (e: ExecutionException) {
    throw IOException(e.cause?.message ?: e.message, e.cause)
  }

  /**
   * Example: under root "/" the name etc gives "/etc", because the slash is trimmed before
   * joining, and under "/etc" the name hosts gives "/etc/hosts".
   */
  private fun pathOf(parent: VirtualFile?, name: String) = if (parent == null) "/" else parent.path.trimEnd('/') + "/" + name

  private inner class Directory(private val parent: VirtualFile?, private val name: String) : VirtualDirectoryImpl() {
    override fun getName(): String = name.ifEmpty { "/" }
    override fun getPath(): String = pathOf(parent, name)
    override fun getFileSystem(): VirtualFileSystem = this@DockerFileSystem
    override fun isValid(): Boolean = true
    override fun getParent(): VirtualFile? = parent
    override fun getTimeStamp(): Long = 0
    override fun isWritable(): Boolean = false
    /**
     * Drops only this folder's cached listing and runs postRunnable at once, whatever asynchronous
     * or recursive say.
     */
    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
      listings.remove(path)
      postRunnable?.run()
    }

    // `ls -Ap` marks folders with a trailing slash; a folder that can't be listed shows as empty
    override fun getChildren(): Array<VirtualFile> = listings.getOrPut(path) {
      val listing = try { exec("ls", "-1Ap", path).toString(Charsets.UTF_8) } catch (e: IOException) { "" }
      // Example: output "bin/\nhosts\n" gives a Directory bin and a File hosts; the empty line
      // left by the final newline is dropped.
      listing.lines().filter { it.isNotEmpty() }.map { if (it.endsWith("/")) Directory(this, it.trimEnd('/')) else File(this, it) }.toTypedArray()
    }

    /**
     * Each listing builds new objects, so equality goes by file system and path, and hashCode uses
     * the path to match.
     */
    override fun equals(other: Any?): Boolean = other is Directory && other.fileSystem === fileSystem && other.path == path
    override fun hashCode(): Int = path.hashCode()
  }

  private inner class File(private val parent: VirtualFile, private val name: String) : VirtualFile() {
    override fun getName(): String = name
    override fun getPath(): String = pathOf(parent, name)
    override fun getFileSystem(): VirtualFileSystem = this@DockerFileSystem
    override fun isDirectory(): Boolean = false
    override fun isValid(): Boolean = true
    override fun getParent(): VirtualFile = parent
    override fun getChildren(): Array<VirtualFile> = EMPTY_ARRAY
    /**
     * Every read runs cat again; getInputStream and getLength below each fetch the whole file.
     */
    override fun contentsToByteArray(): ByteArray = exec("cat", path)
    override fun getInputStream(): InputStream = ByteArrayInputStream(contentsToByteArray())
    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream = throw IOException("$path is read-only")
    override fun getTimeStamp(): Long = 0
    override fun getLength(): Long = contentsToByteArray().size.toLong()
    override fun isWritable(): Boolean = false
    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) { postRunnable?.run() }
    override fun equals(other: Any?): Boolean = other is File && other.fileSystem === fileSystem && other.path == path
    override fun hashCode(): Int = path.hashCode()
  }

  override fun createChildFile(requestor: Any?, parent: VirtualFile, name: String): VirtualFile = throw IOException("The container's files are read-only")
  override fun createChildDirectory(requestor: Any?, parent: VirtualFile, name: String): VirtualFile = throw IOException("The container's files are read-only")
  override fun deleteFile(requestor: Any?, file: VirtualFile) = throw IOException("The container's files are read-only")
  override fun renameFile(requestor: Any?, file: VirtualFile, newName: String) = throw IOException("The container's files are read-only")
  override fun moveFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile) = throw IOException("The container's files are read-only")
}
