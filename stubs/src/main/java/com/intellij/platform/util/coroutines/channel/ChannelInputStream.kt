// Stand-in for the IDE platform's coroutine channel streams: an InputStream over byte arrays received from a channel.
package com.intellij.platform.util.coroutines.channel

import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/** The channel is drained in [scope] as arrays arrive, so senders never wait for the reader. */
class ChannelInputStream private constructor(scope: CoroutineScope, private val channel: ReceiveChannel<ByteArray>) : InputStream() {
  private val arrays = LinkedBlockingQueue<ByteArray>()
  private var current: ByteArray = ByteArray(0)
  private var position = 0
  private var ended = false
  private val drain: Job = scope.launch {
    try {
      for (bytes in channel) arrays.put(bytes)
    }
    finally {
      arrays.put(END)
    }
  }

  /** Blocks for the next array; false at the end of the channel. */
  private fun fill(): Boolean {
    while (!ended && position >= current.size) {
      val next = arrays.take()
      if (next === END) ended = true else { current = next; position = 0 }
    }
    return position < current.size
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
    drain.cancel()
  }

  companion object {
    private val END = ByteArray(0)

    @JvmStatic
    fun forArrays(scope: CoroutineScope, channel: ReceiveChannel<ByteArray>): ChannelInputStream = ChannelInputStream(scope, channel)
  }
}
