// Stand-in for the IDE platform's multi-routing file system: the extension that gives the file system for a root.
package com.intellij.platform.eel.nioFs.impl

import java.nio.file.FileStore
import java.nio.file.FileSystem

interface MultiRoutingFileSystemBackend {
  /** The file system for the root [sanitizedPath] (a path of [localFS]), or null when this backend does not take it. */
  fun compute(localFS: FileSystem, sanitizedPath: String): FileSystem?

  /** The roots this backend took. */
  fun getCustomRoots(): Collection<String>

  fun getCustomFileStores(localFS: FileSystem): Collection<FileStore>
}
