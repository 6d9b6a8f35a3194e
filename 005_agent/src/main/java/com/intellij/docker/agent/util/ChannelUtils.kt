/*
 * Wraps streams as NIO channels and pumps bytes from a readable channel in 8 KiB chunks, either to
 * a handler or to another channel. read performs blocking reads on the IO dispatcher inside
 * runInterruptible, so cancelling the coroutine can interrupt a read that is stuck. copyTo builds
 * on read and writes each chunk completely before the next read.
 */
package com.intellij.docker.agent.util

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * When flushOnWrite is set, the plain channel is wrapped together with the stream itself;
 * otherwise the plain channel is returned.
 */
fun OutputStream.createChannel(flushOnWrite: Boolean = false): WritableByteChannel {
  val ch = Channels.newChannel(this)
  return if (flushOnWrite) WritableByteChannelWithFlush(ch, this)
  else ch
}

fun InputStream.createChannel(): ReadableByteChannel = Channels.newChannel(this)

suspend fun ReadableByteChannel.copyTo(writableByteChannel: WritableByteChannel) {
  this.read { bytes ->
    withContext(Dispatchers.IO) {
      runInterruptible {
        val buffer = ByteBuffer.wrap(bytes)
        // A single write may consume only part of the buffer, so it loops until the whole chunk is
        // written.
        while (buffer.hasRemaining()) {
          writableByteChannel.write(buffer)
        }
      }
    }
  }
}

suspend fun ReadableByteChannel.read(onHandle: suspend (bytes: ByteArray) -> Unit) {
  //TODO: consider using pooled ByteBuffers
  val buffer = ByteBuffer.allocate(8 * 1024)
  while (true) {
    // Resets position and limit so each read refills the reused buffer from the start.
    buffer.clear()

    val bytesRead = withContext(Dispatchers.IO) {
      runInterruptible {
        this@read.read(buffer)
      }
    }

    // A negative count ends the loop, while zero bytes just loops again without calling the
    // handler.
    if (bytesRead < 0) {
      return /*end of stream, channel is closed or canceled*/
    }
    else if (bytesRead > 0) {
      buffer.flip()
      // Copies the data because the buffer is reused; for example, reading 300 bytes yields a
      // 300-byte array.
      val receivedBytes = ByteArray(buffer.remaining())
      buffer.get(receivedBytes)
      onHandle(receivedBytes)
    }
  }
}
