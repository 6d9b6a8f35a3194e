// Stand-in helpers for the host's nio file systems (the routing default file system, the mounts-aware and the
// container ones): a path kept as another file system's path, and a provider that sends each call on to the provider
// and path that a layer maps a path to, mapping the paths it gets back.
package com.intellij.platform.core.nio.fs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.net.URI
import java.nio.channels.SeekableByteChannel
import java.nio.file.AccessMode
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.spi.FileSystemProvider

/** A path of this layer's file system held as [delegate], a path of the JVM's own file system with the same text. */
abstract class WrappedPath(val delegate: Path) : Path {
  /** This layer's path for a path of the JVM's file system. */
  protected abstract fun wrap(path: Path): Path

  private fun Path.unwrap(): Path = (this as? WrappedPath)?.delegate ?: delegate.fileSystem.getPath(toString())
  private fun Path?.wrapped(): Path? = this?.let(::wrap)

  override fun isAbsolute(): Boolean = delegate.isAbsolute
  override fun getRoot(): Path? = delegate.root.wrapped()
  override fun getFileName(): Path? = delegate.fileName.wrapped()
  override fun getParent(): Path? = delegate.parent.wrapped()
  override fun getNameCount(): Int = delegate.nameCount
  override fun getName(index: Int): Path = wrap(delegate.getName(index))
  override fun subpath(beginIndex: Int, endIndex: Int): Path = wrap(delegate.subpath(beginIndex, endIndex))
  override fun startsWith(other: Path): Boolean = delegate.startsWith(other.unwrap())
  override fun endsWith(other: Path): Boolean = delegate.endsWith(other.unwrap())
  override fun normalize(): Path = wrap(delegate.normalize())
  override fun resolve(other: Path): Path = wrap(delegate.resolve(other.unwrap()))
  override fun relativize(other: Path): Path = wrap(delegate.relativize(other.unwrap()))
  override fun toUri(): URI = delegate.toUri()
  override fun toAbsolutePath(): Path = if (isAbsolute) this else wrap(delegate.toAbsolutePath())
  /**
   * No link is resolved and the disk is not read, so a missing file still gives a path, where
   * java.nio's toRealPath throws for a missing file.
   */
  override fun toRealPath(vararg options: LinkOption): Path = if (isAbsolute) normalize() else toAbsolutePath().normalize()
  override fun toFile(): File = File(toString())
  /**
   * Watching is refused here, where the JDK's default file system supports it.
   */
  override fun register(watcher: WatchService, events: Array<out WatchEvent.Kind<*>>, vararg modifiers: WatchEvent.Modifier): WatchKey =
    throw UnsupportedOperationException("No watching here")
  override fun compareTo(other: Path): Int = delegate.compareTo(other.unwrap())
  override fun equals(other: Any?): Boolean = other is WrappedPath && other.javaClass == javaClass && other.fileSystem == fileSystem && other.delegate == delegate
  override fun hashCode(): Int = delegate.hashCode()
  override fun toString(): String = delegate.toString()
}

/** A provider whose calls go to the provider and path that [forward] maps a path to; the paths it lists come back through [backward]. */
abstract class ForwardingFileSystemProvider : FileSystemProvider() {
  abstract fun forward(path: Path): Pair<FileSystemProvider, Path>

  /** This layer's path for [result], a path that the provider [from] was forwarded to gave back. */
  abstract fun backward(result: Path, from: Path): Path

  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel =
    forward(path).let { (provider, target) -> provider.newByteChannel(target, options, *attrs) }

  override fun newFileChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): FileChannel =
    forward(path).let { (provider, target) -> provider.newFileChannel(target, options, *attrs) }

  override fun newInputStream(path: Path, vararg options: OpenOption): InputStream =
    forward(path).let { (provider, target) -> provider.newInputStream(target, *options) }

  override fun newOutputStream(path: Path, vararg options: OpenOption): OutputStream =
    forward(path).let { (provider, target) -> provider.newOutputStream(target, *options) }

  override fun createSymbolicLink(link: Path, target: Path, vararg attrs: FileAttribute<*>) =
    forward(link).let { (provider, linkPath) -> provider.createSymbolicLink(linkPath, linkPath.fileSystem.getPath(target.toString()), *attrs) }

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> {
    val (provider, target) = forward(dir)
    val stream = provider.newDirectoryStream(target) { true }
    return object : DirectoryStream<Path> {
      override fun iterator(): MutableIterator<Path> =
        stream.iterator().asSequence().map { backward(it, dir) }.filter { filter.accept(it) }.toMutableList().iterator()
      override fun close() = stream.close()
    }
  }

  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = forward(dir).let { (provider, target) -> provider.createDirectory(target, *attrs) }
  override fun delete(path: Path) = forward(path).let { (provider, target) -> provider.delete(target) }
  override fun isHidden(path: Path): Boolean = forward(path).let { (provider, target) -> provider.isHidden(target) }
  override fun getFileStore(path: Path): FileStore = forward(path).let { (provider, target) -> provider.getFileStore(target) }
  override fun checkAccess(path: Path, vararg modes: AccessMode) = forward(path).let { (provider, target) -> provider.checkAccess(target, *modes) }
  /**
   * Only the mapped providers and paths are compared, so two links to one file differ, where the
   * JDK's default provider compares the files on disk.
   */
  override fun isSameFile(path: Path, path2: Path): Boolean = path == path2 || forward(path) == forward(path2)

  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V? =
    forward(path).let { (provider, target) -> provider.getFileAttributeView(target, type, *options) }

  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    forward(path).let { (provider, target) -> provider.readAttributes(target, type, *options) }

  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    forward(path).let { (provider, target) -> provider.readAttributes(target, attributes, *options) }

  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) =
    forward(path).let { (provider, target) -> provider.setAttribute(target, attribute, value, *options) }

  override fun readSymbolicLink(link: Path): Path = forward(link).let { (provider, target) -> link.fileSystem.getPath(provider.readSymbolicLink(target).toString()) }

  /** Within one provider the call goes on; between two, the file is copied through streams. */
  override fun copy(source: Path, target: Path, vararg options: CopyOption) {
    val (from, fromPath) = forward(source)
    val (to, toPath) = forward(target)
    if (from === to) return from.copy(fromPath, toPath, *options)
    if (StandardCopyOption.REPLACE_EXISTING in options) Files.deleteIfExists(target)
    // Without REPLACE_EXISTING an existing target is still overwritten, since the stream opens
    // with default options, where Files.copy throws FileAlreadyExistsException; COPY_ATTRIBUTES is
    // ignored.
    from.newInputStream(fromPath).use { input -> to.newOutputStream(toPath).use { input.copyTo(it) } }
  }

  override fun move(source: Path, target: Path, vararg options: CopyOption) {
    val (from, fromPath) = forward(source)
    val (to, toPath) = forward(target)
    if (from === to) return from.move(fromPath, toPath, *options)
    // ATOMIC_MOVE is dropped between providers, where the JDK throws
    // AtomicMoveNotSupportedException when it cannot move atomically.
    copy(source, target, *options.filter { it != StandardCopyOption.ATOMIC_MOVE }.toTypedArray())
    from.delete(fromPath)
  }
}
