// Stand-in for the host's ijent file system: a machine's files reached through the agent's processes (a POSIX shell
// with `ls`-free listing, `cat`, `dd`, `mv`, `rm`, `mktemp`), where the host's agent has a file system service.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.fs.EelFileSystemPosixApi
import com.intellij.platform.eel.ExecuteProcessOptionsBuilder
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.fs.CreateTemporaryEntryOptions
import com.intellij.platform.eel.fs.EelFileInfo
import com.intellij.platform.eel.fs.EelFileInfoOfType
import com.intellij.platform.eel.fs.EelFileSystemApi
import com.intellij.platform.eel.fs.EelFsError
import com.intellij.platform.eel.fs.EelFsIOError
import com.intellij.platform.eel.fs.EelOpenedFile
import com.intellij.platform.eel.fs.EelPosixFileInfo
import com.intellij.platform.eel.impl.base.fs.EelFsResultImpl
import com.intellij.platform.eel.path.EelPath
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IjentExecFileSystem(private val api: IjentPosixApi) : EelFileSystemPosixApi {
  override val user: EelUserPosixInfo get() = api.userInfo
  override val descriptor get() = api.descriptor

  /** Runs [script] in `sh -c` with [args] as `$1...`; its output, or an error with what it wrote on stderr. */
  private suspend fun sh(script: String, vararg args: String, input: ByteArray = ByteArray(0)): ByteArray = withContext(Dispatchers.IO) {
    val process = api.exec.spawnProcess(ExecuteProcessOptionsBuilder("/bin/sh").args(listOf("-c", script, "sh") + args).build()).convertToJavaProcess()
    val error = CompletableFuture.supplyAsync { process.errorStream.readBytes() }
    // a script that reads no input may have exited already: its exit code and stderr tell how it went
    try {
      process.outputStream.use { it.write(input) }
    }
    catch (_: IjentUnavailableException.CommunicationFailure) {
    }
    val output = process.inputStream.readBytes()
    if (process.waitFor() != 0) throw EelFsIOError(error.get().toString(Charsets.UTF_8).trim().ifEmpty { "`$script` failed on ${args.firstOrNull()}" })
    output
  }

  /**
   * Every failure becomes one EelFsIOError carrying the shell's stderr, whereas the host's file
   * system reports distinct errors such as DoesNotExist or PermissionDenied.
   */
  private suspend fun <T> call(block: suspend () -> T): EelResult<T, EelFsError> =
    try { EelFsResultImpl.Ok(block()) } catch (e: EelFsIOError) { EelFsResultImpl.Error(e) }

  override suspend fun listEntries(path: EelPath, resolve: Boolean): EelResult<List<Pair<String, EelFileInfo>>, EelFsError> = call {
    val kinds = """cd "$1" || exit 1; for f in .* *; do
      { [ "${'$'}f" = . ] || [ "${'$'}f" = .. ] || { [ ! -e "${'$'}f" ] && [ ! -L "${'$'}f" ]; }; } && continue
      if [ "$2" = no ] && [ -L "${'$'}f" ]; then t=l; elif [ -d "${'$'}f" ]; then t=d; elif [ -f "${'$'}f" ]; then t=f; else t=o; fi
      printf '%s %s\n' "${'$'}t" "${'$'}f"; done"""
    sh(kinds, path.toString(), if (resolve) "yes" else "no").toString(Charsets.UTF_8).lines().filter { it.length > 2 }.map { line ->
      val type = when (line[0]) {
        'l' -> EelPosixFileInfo.Type.Symlink
        'd' -> EelFileInfo.Type.Directory
        'f' -> EelFileInfo.Type.Regular
        else -> EelFileInfo.Type.Other
      }
      // Each entry carries only its type, while the host lists entries with full attributes such
      // as size and permissions.
      line.substring(2) to EelFileInfoOfType(type)
    }
  }

  /** The file is read whole when opened. */
  override suspend fun openReader(path: EelPath): EelResult<EelOpenedFile.Reader, EelFsError> = call {
    val content = ByteBuffer.wrap(sh("cat -- \"$1\"", path.toString()))
    object : EelOpenedFile.Reader {
      override suspend fun close() {}
      override suspend fun read(buf: ByteBuffer): EelResult<ReadResult, EelFsError> {
        if (!content.hasRemaining()) return EelFsResultImpl.Ok(ReadResult.EOF)
        val n = minOf(buf.remaining(), content.remaining())
        buf.put(content.array(), content.position(), n)
        content.position(content.position() + n)
        return EelFsResultImpl.Ok(ReadResult.NOT_EOF)
      }
    }
  }

  /** Each write goes to the file at once, at the writer's position. */
  override suspend fun openWriter(path: EelPath): EelResult<EelOpenedFile.Writer, EelFsError> = call {
    sh(": >> \"$1\"", path.toString())
    object : EelOpenedFile.Writer {
      private var position = 0L
      override suspend fun close() {}
      override suspend fun write(buf: ByteBuffer): EelResult<Int, EelFsError> = call {
        val bytes = ByteArray(buf.remaining()).also { buf.get(it) }
        sh("dd of=\"$1\" bs=1 seek=\"$2\" conv=notrunc 2>/dev/null", path.toString(), position.toString(), input = bytes)
        position += bytes.size
        bytes.size
      }
      override suspend fun truncate(size: Long): EelResult<Unit, EelFsError> = call {
        sh("dd if=/dev/null of=\"$1\" bs=1 seek=\"$2\" 2>/dev/null", path.toString(), size.toString())
        Unit
      }
    }
  }

  /**
   * followLinks is ignored here, while the host's move honours it.
   */
  override suspend fun moveEntry(source: EelPath, target: EelPath, replace: Boolean, followLinks: Boolean): EelResult<Unit, EelFsError> = call {
    sh(if (replace) "mv -f -- \"$1\" \"$2\"" else "mv -n -- \"$1\" \"$2\"", source.toString(), target.toString())
    Unit
  }

  override suspend fun delete(path: EelPath, removeContent: Boolean): EelResult<Unit, EelFsError> = call {
    sh(if (removeContent) "rm -rf -- \"$1\"" else "rm -- \"$1\" 2>/dev/null || rmdir -- \"$1\"", path.toString())
    Unit
  }

  private suspend fun temporary(options: CreateTemporaryEntryOptions, directory: Boolean): EelResult<EelPath, EelFileSystemApi.CreateTemporaryEntryError> =
    try {
      val made = sh("f=$(mktemp $3 \"\${TMPDIR:-/tmp}/$1XXXXXX\") && mv -- \"\$f\" \"\$f$2\" && printf %s \"\$f$2\"",
                    options.prefix, options.suffix, if (directory) "-d" else "")
      EelFsResultImpl.Ok(EelPath.parse(made.toString(Charsets.UTF_8), descriptor))
    }
    catch (e: EelFsIOError) {
      // Any failure is reported as Other at /tmp, whatever TMPDIR was, instead of the host's
      // specific error.
      EelFsResultImpl.Error(EelFsResultImpl.Other(EelPath.parse("/tmp", descriptor), e.message ?: ""))
    }

  override suspend fun createTemporaryDirectory(options: CreateTemporaryEntryOptions) = temporary(options, directory = true)

  override suspend fun createTemporaryFile(options: CreateTemporaryEntryOptions) = temporary(options, directory = false)
}
