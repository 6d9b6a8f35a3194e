/*
 * Maps Docker-style paths to one lazily built file system per container root and reports the roots
 * and file stores registered so far. compute parses the path, adds a record for its root to a
 * shared atomic list if none exists yet, and builds that record's file system under a lock on the
 * record. computeImpl registers an ijent file system for the container URI, then wraps it in a
 * provider that is aware of ephemeral roots and of Docker mounts. getCustomRoots and
 * getCustomFileStores read the same record list.
 */
package com.intellij.docker.ijent.mrfs

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.ijent.DockerEelPathFormat
import com.intellij.docker.ijent.DockerMountsAwareFileSystemProvider
import com.intellij.docker.ijent.toEelDescriptor
import com.intellij.platform.eel.nioFs.impl.MultiRoutingFileSystemBackend
import com.intellij.platform.ijent.community.impl.ijentFailSafeFileSystemApi
import com.intellij.platform.ijent.community.impl.nio.IjentNioFileSystemProvider
import com.intellij.platform.ijent.community.impl.nio.fs.IjentEphemeralRootAwareFileSystemProvider
import com.intellij.platform.ijent.fs.IjentFileSystemApi
import java.net.URI
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.FileSystemAlreadyExistsException
import java.util.concurrent.atomic.AtomicReference

class EelDockerMrfsBackend : MultiRoutingFileSystemBackend {
  class FileSystemRecord(val fsRoot: String, @Volatile var fs: FileSystem?)

  /**
   * Holds at most one record per fsRoot, so the single lookup in compute finds exactly one match.
   */
  val fileSystemRecords = AtomicReference<List<FileSystemRecord>>(emptyList())

  override fun compute(localFS: FileSystem, sanitizedPath: String): FileSystem? {
    @Suppress("DEPRECATION")
    val formatPath = DockerEelPathFormat.detect(sanitizedPath)?.parse(sanitizedPath) ?: return null
    val fsRoot = formatPath.stringRoot

    /**
     * updateAndGet may rerun this lambda under contention, so it must stay side-effect free;
     * returning the same list when the root exists keeps records unique.
     */
    val record = fileSystemRecords.updateAndGet { records ->
      if (records.any { it.fsRoot == fsRoot }) return@updateAndGet records
      records + FileSystemRecord(fsRoot, null)
    }.single { it.fsRoot == fsRoot }

    /**
     * Double-checked locking on the record builds each root's file system once. If computeImpl
     * throws, fs stays null and the next call retries.
     */
    if (record.fs == null) {
      synchronized(record) {
        if (record.fs == null) {
          computeImpl(localFS, formatPath, record)
        }
      }
    }

    return record.fs
  }

  private fun computeImpl(
    localFS: FileSystem,
    formatPath: DockerEelPathFormat.PathRepresentation,
    record: FileSystemRecord,
  ) {
    val localPath = localFS.getPath(formatPath.stringRoot)

    val scope = DockerMainCoroutineScopeHolder.getInstance().scope

    val ijentUri = URI("ijent", "docker", "/${formatPath.containerIdentifier}", null, null)
    val ijentDefaultProvider = IjentNioFileSystemProvider.getInstance()
    val descriptor = formatPath.toEelDescriptor()

    try {
      val ijentFs: IjentFileSystemApi = ijentFailSafeFileSystemApi(scope, descriptor, null)
      ijentDefaultProvider.newFileSystem(ijentUri, IjentNioFileSystemProvider.newFileSystemMap(ijentFs))
    }
    catch (e: FileSystemAlreadyExistsException) {
      // It's fine
    }

    val ijentFsProvider = IjentEphemeralRootAwareFileSystemProvider(
      localRoot = localPath,
      ijentFsProvider = ijentDefaultProvider,
      localFsProvider = localFS.provider(),
      assumeStableIjentFs = false,
      descriptor = descriptor,
    )
    // Assigned last, so fs is only published after every earlier step has succeeded.
    record.fs = DockerMountsAwareFileSystemProvider(ijentFsProvider).getFileSystem(ijentUri)
  }

  override fun getCustomRoots(): Collection<String> {
    return fileSystemRecords.get().map { it.fsRoot }
  }

  override fun getCustomFileStores(localFS: FileSystem): Collection<FileStore> {
    // Calls compute for each registered root, which builds any file system not built yet; roots
    // that compute rejects contribute no stores.
    return fileSystemRecords.get().flatMap { compute(localFS, it.fsRoot)?.fileStores ?: emptyList() }
  }

  companion object {
    const val MOUNTS_AWARE_FS_ENABLED_PROPERTY = "eel.docker.mounts.aware.fs.enabled"
  }
}
