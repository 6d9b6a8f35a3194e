package com.intellij.docker.agent.util

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

/** A channel over an output stream that flushes the stream after every write. */
class WritableByteChannelWithFlush(private val channel: WritableByteChannel, private val stream: OutputStream) : WritableByteChannel by channel {
  /**
   * Each write reaches the peer at once. close and isOpen pass straight to channel.
   */
  override fun write(src: ByteBuffer): Int = channel.write(src).also { stream.flush() }
}
