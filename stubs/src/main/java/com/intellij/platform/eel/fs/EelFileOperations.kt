// Stand-in for the host's eel API: open, move and delete files of a machine, through its file system API. The local
// machine's files are reached through java.nio; a machine's API without a local view answers with an error.
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.asNioPath
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EelFsIOError(message: String?) : IOException(message), EelFsError

private data class Ok<P>(override val value: P) : EelResult.Ok<P>
private data class Err(override val error: EelFsError) : EelResult.Error<EelFsError>

internal suspend fun <T> fsCall(block: () -> T): EelResult<T, EelFsError> = withContext(Dispatchers.IO) {
  try {
    Ok(block())
  }
  catch (e: Exception) {
    Err(e as? EelFsError ?: EelFsIOError(e.message ?: e.toString()))
  }
}

internal class ChannelFile(private val channel: FileChannel) : EelOpenedFile.Reader, EelOpenedFile.Writer {
  override suspend fun close() = withContext(Dispatchers.IO) { channel.close() }
  override suspend fun read(buf: ByteBuffer): EelResult<ReadResult, EelFsError> =
    fsCall { if (channel.read(buf) < 0) ReadResult.EOF else ReadResult.NOT_EOF }
  override suspend fun write(buf: ByteBuffer): EelResult<Int, EelFsError> = fsCall { channel.write(buf) }
  override suspend fun truncate(size: Long): EelResult<Unit, EelFsError> = fsCall { channel.truncate(size); Unit }
}

internal suspend fun openLocal(path: EelPath, write: Boolean): EelResult<ChannelFile, EelFsError> = fsCall {
  val options = if (write) arrayOf(StandardOpenOption.WRITE, StandardOpenOption.CREATE) else arrayOf(StandardOpenOption.READ)
  ChannelFile(FileChannel.open(path.asNioPath(), *options))
}

internal suspend fun moveLocal(source: EelPath, target: EelPath, replace: Boolean, followLinks: Boolean): EelResult<Unit, EelFsError> = fsCall {
  val options = buildList {
    if (replace) add(StandardCopyOption.REPLACE_EXISTING)
    if (!followLinks) add(LinkOption.NOFOLLOW_LINKS)
  }
  Files.move(source.asNioPath(), target.asNioPath(), *options.toTypedArray())
  Unit
}

class EelOpenForReadingBuilder internal constructor(private val fs: EelFileSystemApi, private val path: EelPath) {
  suspend fun eelIt(): EelResult<EelOpenedFile.Reader, EelFsError> = fs.openReader(path)
}

class EelOpenForWritingBuilder internal constructor(private val fs: EelFileSystemApi, private val path: EelPath) {
  suspend fun eelIt(): EelResult<EelOpenedFile.Writer, EelFsError> = fs.openWriter(path)
}

class EelMoveBuilder internal constructor(private val fs: EelFileSystemApi, private val source: EelPath, private val target: EelPath) {
  private var replace = false
  private var followLinks = true

  fun replaceEverything(): EelMoveBuilder = apply { replace = true }
  fun followLinks(value: Boolean): EelMoveBuilder = apply { followLinks = value }

  suspend fun eelIt(): EelResult<Unit, EelFsError> = fs.moveEntry(source, target, replace, followLinks)
}

fun EelFileSystemApi.openForReading(path: EelPath): EelOpenForReadingBuilder = EelOpenForReadingBuilder(this, path)
fun EelFileSystemApi.openForWriting(path: EelPath): EelOpenForWritingBuilder = EelOpenForWritingBuilder(this, path)
fun EelFileSystemApi.move(source: EelPath, target: EelPath): EelMoveBuilder = EelMoveBuilder(this, source, target)

internal suspend fun deleteLocal(path: EelPath, removeContent: Boolean): EelResult<Unit, EelFsError> = fsCall {
  val root = path.asNioPath()
  if (removeContent && Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
    Files.walk(root).use { paths -> paths.sorted(Comparator.reverseOrder<Path>()).forEach { Files.delete(it) } }
  }
  else {
    Files.delete(root)
  }
}
