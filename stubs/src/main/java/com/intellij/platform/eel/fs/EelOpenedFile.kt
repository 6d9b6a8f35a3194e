// Stand-in for the host's eel API: an opened file of an eel machine, read or written in chunks.
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.ReadResult
import java.nio.ByteBuffer

interface EelOpenedFile {
  suspend fun close()

  interface Reader : EelOpenedFile {
    /** Reads into [buf]; EOF when nothing is left. */
    suspend fun read(buf: ByteBuffer): EelResult<ReadResult, EelFsError>
  }

  interface Writer : EelOpenedFile {
    /** Writes what [buf] has left; the count of bytes written. */
    suspend fun write(buf: ByteBuffer): EelResult<Int, EelFsError>
    suspend fun truncate(size: Long): EelResult<Unit, EelFsError>
  }
}

/** An error of a file operation, with its text. */
interface EelFsError {
  val message: String?
}
