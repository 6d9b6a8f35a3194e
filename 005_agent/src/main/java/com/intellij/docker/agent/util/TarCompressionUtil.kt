package com.intellij.docker.agent.util

import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory

/** One tar entry and the stream that reads its content (valid until the next entry is taken). */
data class TarEntryWrapper(val stream: InputStream, val entry: TarArchiveEntry)

object TarCompressionUtil {
  /**
   * The entries of a tar stream, in order. The input is not closed here: the caller owns it.
   */
  @JvmStatic
  fun getTarEntries(inputStream: InputStream): Flow<TarEntryWrapper> = flow {
    // Not closed here, because closing it would also close the caller's stream.
    val tar = TarArchiveInputStream(inputStream)
    while (true) {
      // Reading a header blocks, so it runs on the IO dispatcher. It also skips any unread content
      // of the previous entry.
      val entry = withContext(Dispatchers.IO) { tar.nextEntry } ?: break
      // The same tar stream is emitted each time. It reads only the current entry.
      emit(TarEntryWrapper(tar, entry))
    }
  }

  /** The stream unpacked when it is compressed (gzip, bzip2, ...), else the stream itself. */
  @JvmStatic
  fun decompressStream(inputStream: InputStream): InputStream {
    // Buffering gives the mark/reset that format detection needs.
    val buffered = inputStream.buffered()
    return try {
      CompressorStreamFactory().createCompressorInputStream(buffered)
    }
    catch (_: CompressorException) {
      // Detection has reset the buffer, so the plain stream comes back unread.
      buffered
    }
  }
}
