// Stand-in for the host's eel API: byte channels of processes.
package com.intellij.platform.eel.channels

import com.intellij.platform.eel.ReadResult
import java.io.IOException
import java.nio.ByteBuffer

annotation class EelSendApi

interface EelReceiveChannel {
  /** Reads at least one byte into [dst], or reports the end of the stream. */
  suspend fun receive(dst: ByteBuffer): ReadResult
  suspend fun closeForReceive()
}

interface EelSendChannel {
  @EelSendApi
  suspend fun send(src: ByteBuffer)
  suspend fun close(err: Throwable?)
  val isClosed: Boolean
  val prefersDirectBuffers: Boolean
}

class EelReceiveChannelException(cause: Throwable) : IOException(cause)
