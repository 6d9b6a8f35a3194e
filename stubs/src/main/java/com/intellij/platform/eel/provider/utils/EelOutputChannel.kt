// Stand-in for the host's eel helpers: a pipe; what is sent to it is read from exposedSource.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendApi
import com.intellij.platform.eel.channels.EelSendChannel
import java.nio.ByteBuffer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

class EelOutputChannel(override val prefersDirectBuffers: Boolean) : EelSendChannel {
  private val chunks = Channel<ByteBuffer>(Channel.UNLIMITED)
  private var pending: ByteBuffer? = null

  @EelSendApi
  override suspend fun send(src: ByteBuffer) {
    val copy = ByteBuffer.allocate(src.remaining()).put(src).flip()
    chunks.send(copy)
  }

  override suspend fun close(err: Throwable?) {
    chunks.close(err)
  }

  override val isClosed: Boolean get() = chunks.isClosedForSend

  val exposedSource: EelReceiveChannel = object : EelReceiveChannel {
    override suspend fun receive(dst: ByteBuffer): ReadResult {
      val chunk = pending?.takeIf { it.hasRemaining() } ?: try {
        chunks.receive()
      }
      catch (_: ClosedReceiveChannelException) {
        return ReadResult.EOF
      }
      val n = minOf(chunk.remaining(), dst.remaining())
      dst.put(dst.position(), chunk, chunk.position(), n).position(dst.position() + n)
      chunk.position(chunk.position() + n)
      pending = chunk
      return ReadResult.NOT_EOF
    }

    override suspend fun closeForReceive() {
      chunks.cancel()
    }
  }
}
