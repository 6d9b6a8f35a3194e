package com.intellij.docker.utils

import java.nio.channels.FileChannel
import java.nio.channels.ReadableByteChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the channel's content into [target] (replacing what it held), then closes the channel. */
suspend fun ReadableByteChannel.writeToLocalFile(target: Path) {
  // The copy blocks, so it runs on the IO dispatcher.
  withContext(Dispatchers.IO) {
    // The source channel is closed even when opening or writing the target fails.
    // TRUNCATE_EXISTING drops whatever an older, longer file held past the new end.
    use { channel ->
      FileChannel.open(target, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).use { file ->
        file.transferFrom(channel, 0, Long.MAX_VALUE)
      }
    }
  }
}
