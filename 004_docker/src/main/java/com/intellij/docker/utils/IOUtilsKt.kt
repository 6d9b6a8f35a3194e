/*
 * Copies every byte from a readable channel into an already existing local file, passing data
 * through one reusable buffer.
 */
package com.intellij.docker.utils

import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

fun writeToLocalFile(fileContentChannel: ReadableByteChannel, targetFile: Path) {
  // With only WRITE, the file must already exist, and it is not truncated before writing.
  Files.newOutputStream(targetFile, StandardOpenOption.WRITE).use { outputStream ->
    val buffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE)
    val writableByteChannel = Channels.newChannel(outputStream)
    while (fileContentChannel.read(buffer) != -1) {
      buffer.flip()
      // One write call may take only part of the buffer, so keep writing until it is empty.
      while (buffer.hasRemaining()) {
        writableByteChannel.write(buffer)
      }
      buffer.clear()
    }
  }
}
