// Stand-in for the IDE platform's multi-routing file system: the JVM's default file system provider (set with
// -Djava.nio.file.spi.DefaultFileSystemProvider, as .ci/start and the tests do). A path that a registered backend
// takes (one under a container's root folder, see MultiRoutingFileSystemBackend) goes to the file system it gives for
// that root; all others go to the JVM's own.
package com.intellij.platform.core.nio.fs

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.nioFs.impl.MultiRoutingFileSystemBackend
import java.net.URI
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.UserPrincipalLookupService
import java.nio.file.spi.FileSystemProvider

class MultiRoutingFileSystemProvider(val localProvider: FileSystemProvider) : ForwardingFileSystemProvider() {
  val theOnlyFileSystem: MultiRoutingFileSystem = MultiRoutingFileSystem(this, localProvider.getFileSystem(URI("file:///")))

  override fun forward(path: Path): Pair<FileSystemProvider, Path> {
    val local = (path as? MultiRoutingFsPath)?.delegate ?: theOnlyFileSystem.localFS.getPath(path.toString())
    val backend = if (local.isAbsolute) theOnlyFileSystem.routeOf(local.toString()) else null
    return if (backend == null) localProvider to local else backend.provider() to backend.getPath(local.toString())
  }

  override fun backward(result: Path, from: Path): Path = theOnlyFileSystem.getPath(result.toString())

  override fun getScheme(): String = localProvider.scheme
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = throw java.nio.file.FileSystemAlreadyExistsException()
  override fun getFileSystem(uri: URI): FileSystem = theOnlyFileSystem
  override fun getPath(uri: URI): Path = theOnlyFileSystem.wrap(localProvider.getPath(uri))
}

class MultiRoutingFileSystem(private val provider: MultiRoutingFileSystemProvider, val localFS: FileSystem) : FileSystem() {
  /** The roots that a backend took, with the file system it gave for each. */
  @Volatile
  private var routes: List<Pair<String, FileSystem>> = emptyList()

  /** The file system of the backend that takes [root], remembered for the paths under it; null when none does. */
  fun getBackend(root: String): FileSystem? = routeOf(root)

  /** The file system for [path]: the one of the root it lies under, else the one a backend gives for it (then its root's). */
  internal fun routeOf(path: String): FileSystem? {
    routes.firstOrNull { (root, _) -> path.isUnder(root) }?.let { return it.second }
    for (backend in backends()) {
      val fs = backend.compute(localFS, path) ?: continue
      val root = backend.getCustomRoots().filter { path.isUnder(it) }.maxByOrNull { it.length } ?: continue
      synchronized(this) { routes = routes.filter { it.first != root } + (root to fs) }
      return fs
    }
    return null
  }

  private fun String.isUnder(root: String): Boolean = this == root || startsWith(root.trimEnd('/') + "/")

  /** None before the host's application exists. */
  private fun backends(): List<MultiRoutingFileSystemBackend> = runCatching { BACKENDS.extensionList }.getOrDefault(emptyList())

  fun wrap(path: Path): Path = MultiRoutingFsPath(this, path)

  override fun provider(): FileSystemProvider = provider
  override fun close() = throw UnsupportedOperationException()
  override fun isOpen(): Boolean = true
  override fun isReadOnly(): Boolean = false
  override fun getSeparator(): String = localFS.separator
  /** This machine's roots, then the roots that backends took. */
  override fun getRootDirectories(): Iterable<Path> = localFS.rootDirectories.map(::wrap) + routes.map { getPath(it.first) }
  override fun getFileStores(): Iterable<FileStore> = localFS.fileStores
  override fun supportedFileAttributeViews(): Set<String> = localFS.supportedFileAttributeViews()
  override fun getPath(first: String, vararg more: String): Path = wrap(localFS.getPath(first, *more))
  override fun getPathMatcher(syntaxAndPattern: String): PathMatcher =
    localFS.getPathMatcher(syntaxAndPattern).let { matcher -> PathMatcher { matcher.matches((it as? MultiRoutingFsPath)?.delegate ?: it) } }
  override fun getUserPrincipalLookupService(): UserPrincipalLookupService = localFS.userPrincipalLookupService
  override fun newWatchService(): WatchService = localFS.newWatchService()

  private companion object {
    val BACKENDS = ExtensionPointName<MultiRoutingFileSystemBackend>("com.intellij.multiRoutingFileSystemBackend")
  }
}

class MultiRoutingFsPath(private val fs: MultiRoutingFileSystem, delegate: Path) : WrappedPath(delegate) {
  override fun wrap(path: Path): Path = fs.wrap(path)
  override fun getFileSystem(): FileSystem = fs
  override fun toRealPath(vararg options: LinkOption): Path =
    if (fs.routeOf(toAbsolutePath().toString()) == null) wrap(delegate.toRealPath(*options)) else super.toRealPath(*options)
  override fun register(watcher: WatchService, events: Array<out WatchEvent.Kind<*>>, vararg modifiers: WatchEvent.Modifier): WatchKey =
    delegate.register(watcher, events, *modifiers)
}
