// Stand-in for the IDE platform's coroutine channel streams: an InputStream reading byte arrays from a channel.
package com.intellij.platform.util.coroutines.channel

import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.runBlocking

class ChannelInputStream private constructor(private val channel: ReceiveChannel<ByteArray>) : InputStream() {
  private var current: ByteArray = ByteArray(0)
  private var position = 0

  /** Blocks for the next array; false at the end of the channel. */
  private fun fill(): Boolean {
    while (position >= current.size) {
      current = runBlocking { channel.receiveCatching().getOrNull() } ?: return false
      position = 0
    }
    return true
  }

  override fun read(): Int = if (fill()) current[position++].toInt() and 0xFF else -1

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    if (!fill()) return -1
    val count = minOf(len, current.size - position)
    System.arraycopy(current, position, b, off, count)
    position += count
    return count
  }

  override fun close() {
    channel.cancel()
  }

  companion object {
    @JvmStatic
    fun forArrays(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope, channel: ReceiveChannel<ByteArray>): ChannelInputStream =
      ChannelInputStream(channel)
  }
}
