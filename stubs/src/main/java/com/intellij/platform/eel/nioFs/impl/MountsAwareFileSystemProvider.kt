// Stand-in for the host's mounts-aware nio file system: over a machine's file system, the files under a folder that
// the machine has mounted from this one (EelMountProvider) are read and written here, on this machine, and their
// attributes too where the mount allows it (EelMountRoot.canReadPermissionsDirectly); all else goes through the
// machine's own provider.
package com.intellij.platform.eel.nioFs.impl

import com.intellij.platform.core.nio.fs.ForwardingFileSystemProvider
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.EelMountProvider
import com.intellij.platform.eel.provider.EelMountRoot
import com.intellij.platform.eel.provider.asNioPath
import com.intellij.platform.eel.provider.localEel
import com.intellij.platform.ijent.fs.IjentFileSystemApi
import java.net.URI
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.UserPrincipalLookupService
import java.nio.file.spi.FileSystemProvider

abstract class MountsAwareFileSystemProvider(private val delegate: FileSystemProvider, private val mountProvider: EelMountProvider) :
  ForwardingFileSystemProvider() {
  /** The machine's path and file system behind [path], or null for a path this provider does not map. */
  abstract fun unwrapEelPath(path: Path): Pair<EelPath, IjentFileSystemApi>?

  private class Mounted(val root: EelMountRoot, val machineFs: IjentFileSystemApi, val local: Path)

  private fun mounted(path: Path): Mounted? {
    val (eelPath, machineFs) = unwrapEelPath(path) ?: return null
    val root = mountProvider.getMountRoot(eelPath) ?: return null
    val relative = eelPath.toString().removePrefix(root.targetRoot.toString()).trimStart('/')
    return Mounted(root, machineFs, root.localRoot.resolve(relative).asNioPath())
  }

  private fun Mounted?.target(path: Path): Pair<FileSystemProvider, Path> = this?.let { it.local.fileSystem.provider() to it.local } ?: (delegate to path)

  override fun forward(path: Path): Pair<FileSystemProvider, Path> = mounted(path).target(path)

  override fun backward(result: Path, from: Path): Path = if (mounted(from) != null) from.resolve(result.fileName.toString()) else result

  /** Where [path]'s attributes are read: on this machine where its mount allows it, else on the machine. */
  private fun attributesTarget(path: Path): Pair<FileSystemProvider, Path> =
    mounted(path)?.takeIf { it.root.canReadPermissionsDirectly(it.machineFs, localEel.fs, EelMountRoot.DirectAccessOptions.BasicAttributes) }.target(path)

  override fun <A : BasicFileAttributes> readAttributes(path: Path, type: Class<A>, vararg options: LinkOption): A =
    attributesTarget(path).let { (provider, target) -> provider.readAttributes(target, type, *options) }

  override fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String, Any?> =
    attributesTarget(path).let { (provider, target) -> provider.readAttributes(target, attributes, *options) }

  override fun getScheme(): String = delegate.scheme
  override fun newFileSystem(uri: URI, env: Map<String, *>): FileSystem = MountsAwareFileSystem(this, delegate.newFileSystem(uri, env))
  override fun getFileSystem(uri: URI): FileSystem = MountsAwareFileSystem(this, delegate.getFileSystem(uri))
  override fun getPath(uri: URI): Path = delegate.getPath(uri)

  /** The machine's file system, its calls through this provider. */
  private class MountsAwareFileSystem(private val provider: FileSystemProvider, private val delegate: FileSystem) : FileSystem() {
    override fun provider(): FileSystemProvider = provider
    override fun close() = delegate.close()
    override fun isOpen(): Boolean = delegate.isOpen
    override fun isReadOnly(): Boolean = delegate.isReadOnly
    override fun getSeparator(): String = delegate.separator
    override fun getRootDirectories(): Iterable<Path> = delegate.rootDirectories
    override fun getFileStores(): Iterable<FileStore> = delegate.fileStores
    override fun supportedFileAttributeViews(): Set<String> = delegate.supportedFileAttributeViews()
    override fun getPath(first: String, vararg more: String): Path = delegate.getPath(first, *more)
    override fun getPathMatcher(syntaxAndPattern: String): PathMatcher = delegate.getPathMatcher(syntaxAndPattern)
    override fun getUserPrincipalLookupService(): UserPrincipalLookupService = delegate.userPrincipalLookupService
    override fun newWatchService(): WatchService = delegate.newWatchService()
  }
}
