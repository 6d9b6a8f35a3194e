/*
 * Copies bytes between NIO channels and Eel opened files through a 1024-byte buffer on the IO
 * dispatcher. writeToEel drains a readable channel into an Eel writer and turns a write error into
 * an IOException. readFromEel works the other way: a coroutine launched in the caller's scope
 * pumps the Eel reader into a pipe, and the returned channel reads from the other end.
 */
package com.intellij.docker.utils

import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.fs.EelOpenedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel

private const val BUFFER_SIZE = 1024

suspend fun writeToEel(byteChannel: ReadableByteChannel, writer: EelOpenedFile.Writer) {
  val buf = ByteBuffer.allocate(BUFFER_SIZE)
  withContext(Dispatchers.IO) {
    byteChannel.use { channel ->
      while (true) {
        val eof = channel.read(buf) == -1
        if (eof) break
        buf.flip()

        // The writer may take only part of the buffer per call, so this loops until the buffer is
        // drained.
        while (buf.hasRemaining()) {
          val writeResult = writer.write(buf)
          if (writeResult is EelResult.Error) throw IOException(writeResult.error.message)
        }
        buf.clear()
      }
    }
  }
}

/**
 * Pumps the content of [reader] into a pipe on a background coroutine of this scope
 * and returns a channel reading from that pipe.
 */
suspend fun CoroutineScope.readFromEel(reader: EelOpenedFile.Reader): ReadableByteChannel {
  val buf = ByteBuffer.allocate(BUFFER_SIZE)
  val outputStream = PipedOutputStream()
  val inputStream = withContext(Dispatchers.IO) {
    PipedInputStream(outputStream)
  }
  val channel = Channels.newChannel(inputStream)

  launch(Dispatchers.IO) {
    // Closing the output stream on exit lets the returned channel see end of stream.
    outputStream.use { os ->
      try {
        while (true) {
          val result = when (val readResult = reader.read(buf)) {
            is EelResult.Error -> throw Exception(readResult.error.message)
            is EelResult.Ok -> readResult.value
          }
          when (result) {
            ReadResult.EOF -> break
            ReadResult.NOT_EOF -> {
              buf.flip()
              // Copies only the bytes just read, so a 300-byte read writes 300 bytes, not 1024.
              val r = ByteArray(buf.remaining())
              buf.get(r)
              os.write(r)
              buf.clear()
            }
          }
        }
      } finally {
        reader.close()
      }
    }
  }

  // Returned at once, while the launched coroutine goes on filling the pipe.
  return channel
}
