// Stand-in for the host's file system that shows a machine's files under a local root folder (a container's root
// path, such as /$docker.ij/<container>@<endpoint>): a path under the root is the machine's path below it, reached
// through the machine's nio file system; a path elsewhere is this machine's.
package com.intellij.platform.ijent.community.impl.nio.fs

import com.intellij.platform.core.nio.fs.ForwardingFileSystemProvider
import com.intellij.platform.core.nio.fs.WrappedPath
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.ijent.community.impl.nio.IjentNioFileSystem
import java.net.URI
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.WatchService
import java.nio.file.attribute.UserPrincipalLookupService
import java.nio.file.spi.FileSystemProvider

/** [assumeStableIjentFs]: the machine's file system is looked up once, else at each call (it may be made again). */
class IjentEphemeralRootAwareFileSystemProvider(
  private val localRoot: Path,
  private val ijentFsProvider: FileSystemProvider,
  private val localFsProvider: FileSystemProvider,
  private val assumeStableIjentFs: Boolean,
  private val descriptor: EelDescriptor,
) : ForwardingFileSystemProvider() {
  private val fileSystems = java.util.concurrent.ConcurrentHashMap<URI, IjentEphemeralRootAwareFileSystem>()

  internal inner class IjentEphemeralRootAwareFileSystem(private val ijentUri: URI) : FileSystem() {
    private val stableIjentFs by lazy { ijentFsProvider.getFileSystem(ijentUri) as IjentNioFileSystem }

    internal fun ijentFs(): IjentNioFileSystem =
      (if (assumeStableIjentFs) stableIjentFs else ijentFsProvider.getFileSystem(ijentUri) as IjentNioFileSystem).also {
        check(it.ijentFs.descriptor == descriptor) { "The file system of $ijentUri is not on $descriptor" }
      }

    /** The path under the root as the machine's path, or the local path. */
    internal fun original(path: Path): Path =
      if (path.startsWith(localRoot)) ijentFs().getPath("/" + localRoot.relativize(path).toString()) else path

    override fun provider(): FileSystemProvider = this@IjentEphemeralRootAwareFileSystemProvider
    override fun close() {}
    override fun isOpen(): Boolean = true
    override fun isReadOnly(): Boolean = false
    override fun getSeparator(): String = "/"
    override fun getRootDirectories(): Iterable<Path> = listOf(getPath(localRoot.toString()))
    override fun getFileStores(): Iterable<FileStore> = emptyList()
    override fun supportedFileAttributeViews(): Set<String> = setOf("basic")
    override fun getPath(first: String, vararg more: String): Path = IjentEphemeralRootAwarePath(this, localRoot.fileSystem.getPath(first, *more))
    override fun getPathMatcher(syntaxAndPattern: String): PathMatcher =
      localRoot.fileSystem.getPathMatcher(syntaxAndPattern).let { matcher -> PathMatcher { matcher.matches((it as WrappedPath).delegate) } }
    override fun getUserPrincipalLookupService(): UserPrincipalLookupService = throw UnsupportedOperationException()
    override fun newWatchService(): WatchService = throw UnsupportedOperationException("No watching here")
  }

  override fun forward(path: Path): Pair<FileSystemProvider, Path> {
    val original = (path as IjentEphemeralRootAwarePath).originalPath
    return (if (original is WrappedPath && original !is IjentEphemeralRootAwarePath) ijentFsProvider else localFsProvider) to original
  }

  override fun backward(result: Path, from: Path): Path =
    from.fileSystem.getPath(if (result.fileSystem is IjentNioFileSystem) localRoot.toString() + result.toString() else result.toString())

  override fun getScheme(): String = "ijent-root"
  /**
   * A second call for the same URI returns the file system already made, whereas the nio contract
   * throws FileSystemAlreadyExistsException.
   */
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = getFileSystem(uri)
  override fun getFileSystem(uri: URI): FileSystem = fileSystems.computeIfAbsent(uri) { IjentEphemeralRootAwareFileSystem(it) }
  override fun getPath(uri: URI): Path = getFileSystem(uri).getPath(uri.path)
}

/** A path shown under the root folder; [originalPath] is the machine's path it stands for (a local path outside the root). */
class IjentEphemeralRootAwarePath internal constructor(
  private val fs: IjentEphemeralRootAwareFileSystemProvider.IjentEphemeralRootAwareFileSystem,
  delegate: Path,
) : WrappedPath(delegate) {
  val originalPath: Path get() = fs.original(delegate)

  override fun wrap(path: Path): Path = IjentEphemeralRootAwarePath(fs, path)
  override fun getFileSystem(): FileSystem = fs
}
