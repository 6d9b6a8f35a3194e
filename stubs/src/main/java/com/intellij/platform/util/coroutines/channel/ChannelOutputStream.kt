// Stand-in for the IDE platform's coroutine channel streams: an OutputStream sending byte arrays to a channel.
package com.intellij.platform.util.coroutines.channel

import java.io.OutputStream
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking

class ChannelOutputStream private constructor(private val channel: SendChannel<ByteArray>) : OutputStream() {
  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

  override fun write(b: ByteArray, off: Int, len: Int) {
    channel.trySendBlocking(b.copyOfRange(off, off + len)).getOrThrow()
  }

  override fun close() {
    channel.close()
  }

  companion object {
    @JvmStatic
    fun forArrays(channel: SendChannel<ByteArray>): ChannelOutputStream = ChannelOutputStream(channel)
  }
}
