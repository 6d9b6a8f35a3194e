/*
 * Lets Netty, and through it gRPC, run a connection over an input and output stream pair. The
 * factory hands out a single IOStreamChannel per pair. Connecting the channel marks it active and
 * starts a daemon reader thread, which copies each read and fires it through the pipeline on the
 * channel's event loop. Writes go straight to the output stream and are flushed per batch. Closing
 * closes the output stream, and the reader closes the channel from the event loop on end of input
 * or an I/O error.
 */
package com.intellij.platform.ijent.impl.base.iostream

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf
import io.grpc.netty.shaded.io.netty.buffer.Unpooled
import io.grpc.netty.shaded.io.netty.channel.AbstractChannel
import io.grpc.netty.shaded.io.netty.channel.ChannelConfig
import io.grpc.netty.shaded.io.netty.channel.ChannelFactory
import io.grpc.netty.shaded.io.netty.channel.ChannelMetadata
import io.grpc.netty.shaded.io.netty.channel.ChannelOutboundBuffer
import io.grpc.netty.shaded.io.netty.channel.ChannelPromise
import io.grpc.netty.shaded.io.netty.channel.DefaultChannelConfig
import io.grpc.netty.shaded.io.netty.channel.EventLoop
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/** The peer of a connection carried by a pair of streams, such as a process's stdout and stdin. */
object IOStreamSocketAddress : SocketAddress() {
  /**
   * Keeps the object a singleton after Java deserialization.
   */
  private fun readResolve(): Any = IOStreamSocketAddress
  override fun toString(): String = "iostream"
}

/** Gives one Netty channel over [input] and [output]; streams can't be connected twice. */
class IOStreamChannelFactory(
  private val scope: CoroutineScope,
  private val name: String,
  private val input: InputStream,
  private val output: OutputStream,
) : ChannelFactory<IOStreamChannel> {
  private val used = AtomicBoolean()

  override fun newChannel(): IOStreamChannel {
    // compareAndSet makes a second request fail even when two threads race for the first.
    if (!used.compareAndSet(false, true)) throw IOException("The $name streams carry only one connection")
    return IOStreamChannel(name, input, output)
  }
}

/**
 * A Netty channel whose bytes are written to [output] and read from [input] by a thread of its own. It runs on any
 * event loop; connecting only marks it active.
 */
class IOStreamChannel internal constructor(
  private val name: String,
  private val input: InputStream,
  private val output: OutputStream,
) : AbstractChannel(null) {
  private val config = DefaultChannelConfig(this)
  @Volatile private var open = true
  @Volatile private var connected = false

  override fun config(): ChannelConfig = config
  override fun isOpen(): Boolean = open
  /**
   * An open channel that has not yet connected is not active.
   */
  override fun isActive(): Boolean = open && connected
  override fun metadata(): ChannelMetadata = METADATA
  override fun isCompatible(loop: EventLoop): Boolean = true
  override fun localAddress0(): SocketAddress = IOStreamSocketAddress
  override fun remoteAddress0(): SocketAddress = IOStreamSocketAddress
  override fun doBind(localAddress: SocketAddress) = throw UnsupportedOperationException("Stream channels are not bound")
  override fun doDisconnect() = doClose()

  override fun doClose() {
    // Repeated closes return early, so the output stream is closed only once.
    if (!open) return
    open = false
    try {
      output.close()
    }
    catch (_: IOException) {
    }
  }

  override fun doBeginRead() = Unit

  override fun doWrite(buffer: ChannelOutboundBuffer) {
    while (true) {
      val msg = buffer.current() ?: break
      val buf = msg as ByteBuf
      // Each message is expected to be a ByteBuf; its readable bytes are written whole, then
      // remove releases it.
      buf.readBytes(output, buf.readableBytes())
      buffer.remove()
    }
    output.flush()
  }

  override fun newUnsafe(): AbstractUnsafe = object : AbstractUnsafe() {
    override fun connect(remoteAddress: SocketAddress?, localAddress: SocketAddress?, promise: ChannelPromise) {
      // Stops if the promise was already cancelled or the channel is closed, in which case
      // ensureOpen fails the promise.
      if (!promise.setUncancellable() || !ensureOpen(promise)) return
      connected = true
      startReading()
      promise.trySuccess()
      pipeline().fireChannelActive()
    }
  }

  private fun startReading() {
    val thread = Thread({
      val bytes = ByteArray(64 * 1024)
      try {
        while (open) {
          val n = input.read(bytes)
          if (n < 0) break
          // The data is copied because the array is reused by the next read.
          val chunk = Unpooled.copiedBuffer(bytes, 0, n)
          eventLoop().execute {
            pipeline().fireChannelRead(chunk)
            pipeline().fireChannelReadComplete()
          }
        }
      }
      catch (_: IOException) {
      }
      // Runs after EOF or an I/O error, on the event loop; it is skipped if the channel was
      // already closed.
      eventLoop().execute { if (open) unsafe().close(voidPromise()) }
    }, "IOStreamChannel reader: $name")
    // As a daemon thread, a read blocked on the stream doesn't keep the JVM alive.
    thread.isDaemon = true
    thread.start()
  }

  private companion object {
    /**
     * false means disconnect has no meaning apart from close; doDisconnect simply closes.
     */
    val METADATA = ChannelMetadata(false)
  }
}
