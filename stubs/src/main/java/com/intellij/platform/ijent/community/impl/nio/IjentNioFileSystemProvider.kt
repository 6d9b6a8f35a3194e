// Stand-in for the host's nio file system over an agent's file system API: one file system a URI, its absolute paths
// the machine's paths; a file is read whole when opened and written back whole when its channel closes; a folder is
// listed through the API, and an entry's kind is what its folder's listing says of it.
package com.intellij.platform.ijent.community.impl.nio

import com.intellij.platform.core.nio.fs.WrappedPath
import com.intellij.platform.eel.fs.EelFileInfo
import com.intellij.platform.eel.fs.EelPosixFileInfo
import com.intellij.platform.eel.fs.listDirectoryWithAttrs
import com.intellij.platform.eel.fs.move
import com.intellij.platform.eel.fs.openForReading
import com.intellij.platform.eel.fs.openForWriting
import com.intellij.platform.eel.getOrThrow
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.ijent.fs.IjentFileSystemApi
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.file.AccessMode
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.FileSystemNotFoundException
import java.nio.file.FileSystems
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.UserPrincipalLookupService
import java.nio.file.spi.FileSystemProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel

class IjentNioFileSystemProvider private constructor() : FileSystemProvider() {
  private val fileSystems = ConcurrentHashMap<URI, IjentNioFileSystem>()

  override fun getScheme(): String = "ijent"

  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem {
    val fs = IjentNioFileSystem(this, uri, env[FS_KEY] as IjentFileSystemApi)
    return fileSystems.putIfAbsent(uri, fs)?.let { throw FileSystemAlreadyExistsException(uri.toString()) } ?: fs
  }

  override fun getFileSystem(uri: URI): FileSystem = fileSystems[uri] ?: throw FileSystemNotFoundException(uri.toString())
  override fun getPath(uri: URI): Path = getFileSystem(URI(uri.scheme, uri.authority, null, null, null)).getPath(uri.path)

  private val Path.ijent: AbsoluteIjentNioPath get() = this as AbsoluteIjentNioPath
  private fun <T> call(block: suspend () -> T): T = runBlocking { block() }

  private fun read(path: Path): ByteArray = call {
    val reader = path.ijent.fileSystem.ijentFs.openForReading(path.ijent.eelPath).eelIt().getOrThrow()
    val out = ByteArrayOutputStream()
    val buffer = ByteBuffer.allocate(65536)
    do {
      buffer.clear()
      val result = reader.read(buffer).getOrThrow()
      out.write(buffer.array(), 0, buffer.position())
    } while (result != ReadResult.EOF)
    reader.close()
    out.toByteArray()
  }

  private fun write(path: Path, bytes: ByteArray) = call {
    val writer = path.ijent.fileSystem.ijentFs.openForWriting(path.ijent.eelPath).eelIt().getOrThrow()
    writer.write(ByteBuffer.wrap(bytes)).getOrThrow()
    writer.truncate(bytes.size.toLong()).getOrThrow()
    writer.close()
  }

  override fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel {
    val writing = StandardOpenOption.WRITE in options || StandardOpenOption.APPEND in options
    if (!writing) return SeekableInMemoryByteChannel(read(path))
    val exists = runCatching { checkAccess(path) }.isSuccess
    // An existing file opened with CREATE_NEW gives FileSystemAlreadyExistsException in this stub,
    // where the java.nio contract names FileAlreadyExistsException.
    if (exists && StandardOpenOption.CREATE_NEW in options) throw FileSystemAlreadyExistsException(path.toString())
    if (!exists && StandardOpenOption.CREATE !in options && StandardOpenOption.CREATE_NEW !in options) throw NoSuchFileException(path.toString())
    val initial = if (exists && StandardOpenOption.TRUNCATE_EXISTING !in options) read(path) else ByteArray(0)
    return object : SeekableInMemoryByteChannel(initial) {
      init {
        if (StandardOpenOption.APPEND in options) position(initial.size.toLong())
      }
      override fun close() {
        if (isOpen) write(path, array().copyOf(size().toInt()))
        super.close()
      }
    }
  }

  private fun list(dir: Path, resolve: Boolean): List<Pair<String, EelFileInfo>> = call {
    dir.ijent.fileSystem.ijentFs.listDirectoryWithAttrs(dir.ijent.eelPath).apply { if (!resolve) doNotResolve() }.eelIt().getOrThrow()
  }

  override fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path>): DirectoryStream<Path> {
    val entries = list(dir, resolve = true).map { dir.resolve(it.first) }.filter { filter.accept(it) }
    return object : DirectoryStream<Path> {
      override fun iterator(): MutableIterator<Path> = entries.toMutableList().iterator()
      override fun close() {}
    }
  }

  /** The entry's kind from its folder's listing; its size is counted when asked for. */
  @Suppress("UNCHECKED_CAST")
  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A {
    if (!type.isAssignableFrom(BasicFileAttributes::class.java)) throw UnsupportedOperationException("Only basic attributes here")
    val parent = path.toAbsolutePath().parent
    val kind = if (parent == null) EelFileInfo.Type.Directory
    else list(parent, resolve = LinkOption.NOFOLLOW_LINKS !in options).firstOrNull { it.first == path.fileName.toString() }?.second?.type
         ?: throw NoSuchFileException(path.toString())
    return object : BasicFileAttributes {
      // Every time is fixed at the epoch in this stub, while java.nio attributes report the file's
      // own times.
      override fun lastModifiedTime(): FileTime = FileTime.fromMillis(0)
      override fun lastAccessTime(): FileTime = FileTime.fromMillis(0)
      override fun creationTime(): FileTime = FileTime.fromMillis(0)
      override fun isRegularFile(): Boolean = kind == EelFileInfo.Type.Regular
      override fun isDirectory(): Boolean = kind == EelFileInfo.Type.Directory
      override fun isSymbolicLink(): Boolean = kind == EelPosixFileInfo.Type.Symlink
      override fun isOther(): Boolean = kind == EelFileInfo.Type.Other
      override fun size(): Long = if (isRegularFile) read(path).size.toLong() else 0
      override fun fileKey(): Any? = null
    } as A
  }

  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> {
    // The attributes string is ignored here: the same six keys come back whatever was asked, while
    // java.nio returns only the named attributes.
    val basic = readAttributes(path, BasicFileAttributes::class.java, *options)
    return mapOf("isDirectory" to basic.isDirectory, "isRegularFile" to basic.isRegularFile, "isSymbolicLink" to basic.isSymbolicLink,
                 "isOther" to basic.isOther, "size" to basic.size(), "lastModifiedTime" to basic.lastModifiedTime())
  }

  override fun checkAccess(path: Path, vararg modes: AccessMode) {
    // The access modes are ignored, so only existence is checked; java.nio also checks read, write
    // or execute permission for each mode given.
    readAttributes(path, BasicFileAttributes::class.java)
  }

  override fun delete(path: Path) = call { path.ijent.fileSystem.ijentFs.delete(path.ijent.eelPath, false).getOrThrow() }

  override fun move(source: Path, target: Path, vararg options: CopyOption) = call {
    source.ijent.fileSystem.ijentFs.move(source.ijent.eelPath, target.ijent.eelPath)
      .apply { if (StandardCopyOption.REPLACE_EXISTING in options) replaceEverything() }.eelIt().getOrThrow()
  }

  /**
   * Copy options are ignored in this stub: an existing target is overwritten even without
   * REPLACE_EXISTING, where java.nio throws FileAlreadyExistsException.
   */
  override fun copy(source: Path, target: Path, vararg options: CopyOption) = write(target, read(source))
  override fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>) = throw UnsupportedOperationException("No folders are made here")
  /**
   * Paths are only compared as values here; java.nio's isSameFile also reports true for two paths
   * that locate one file.
   */
  override fun isSameFile(path: Path, path2: Path): Boolean = path == path2
  override fun isHidden(path: Path): Boolean = path.fileName?.toString()?.startsWith(".") == true
  override fun getFileStore(path: Path): FileStore = throw UnsupportedOperationException("No file stores here")
  /**
   * This stub gives no view at all, not even the basic one it lists as supported, which java.nio
   * requires every provider to offer.
   */
  override fun <V : FileAttributeView> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V? = null
  override fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption) =
    throw UnsupportedOperationException("No attributes are set here")

  companion object {
    private const val FS_KEY = "ijentFs"
    private val instance = IjentNioFileSystemProvider()

    @JvmStatic
    fun getInstance(): IjentNioFileSystemProvider = instance

    @JvmStatic
    fun newFileSystemMap(ijentFs: IjentFileSystemApi): Map<String, Any> = mapOf(FS_KEY to ijentFs)
  }
}

class IjentNioFileSystem internal constructor(private val provider: IjentNioFileSystemProvider, val uri: URI, val ijentFs: IjentFileSystemApi) : FileSystem() {
  /** The JVM's own file system, for the text of paths. */
  internal val pathText: FileSystem = FileSystems.getDefault().let { (it as? com.intellij.platform.core.nio.fs.MultiRoutingFileSystem)?.localFS ?: it }

  override fun provider(): FileSystemProvider = provider
  override fun close() {}
  override fun isOpen(): Boolean = true
  override fun isReadOnly(): Boolean = false
  override fun getSeparator(): String = "/"
  override fun getRootDirectories(): Iterable<Path> = listOf(getPath("/"))
  override fun getFileStores(): Iterable<FileStore> = emptyList()
  override fun supportedFileAttributeViews(): Set<String> = setOf("basic")
  override fun getPath(first: String, vararg more: String): Path = AbsoluteIjentNioPath(this, pathText.getPath(first, *more))
  override fun getPathMatcher(syntaxAndPattern: String): PathMatcher =
    pathText.getPathMatcher(syntaxAndPattern).let { matcher -> PathMatcher { matcher.matches((it as WrappedPath).delegate) } }
  override fun getUserPrincipalLookupService(): UserPrincipalLookupService = throw UnsupportedOperationException()
  override fun newWatchService(): WatchService = throw UnsupportedOperationException("No watching here")
}

/** A path of a machine's file system (absolute ones are the machine's paths). */
class AbsoluteIjentNioPath internal constructor(private val fs: IjentNioFileSystem, delegate: Path) : WrappedPath(delegate) {
  val eelPath: EelPath get() = EelPath.parse(toString(), fs.ijentFs.descriptor)

  override fun wrap(path: Path): Path = AbsoluteIjentNioPath(fs, path)
  override fun getFileSystem(): IjentNioFileSystem = fs
  override fun toUri(): URI = URI(fs.uri.scheme, fs.uri.authority, toAbsolutePath().toString(), null, null)
}
