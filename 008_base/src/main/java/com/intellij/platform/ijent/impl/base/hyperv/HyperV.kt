/*
 * Declares the Hyper-V socket types and functions that the session provider uses. In this build,
 * connecting, reading, writing and creating a channel all throw UnsupportedOperationException, and
 * availability is reported as false.
 */
package com.intellij.platform.ijent.impl.base.hyperv

import io.grpc.netty.shaded.io.netty.channel.Channel
import io.grpc.netty.shaded.io.netty.channel.ChannelFactory
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

// Hyper-V sockets (AF_HYPERV) exist only on Windows hosts talking to WSL: a Windows-only piece, which can't run here.

val IS_HYPER_V_AVAILABLE: Lazy<Boolean> = lazy { false }

/** A connected Hyper-V socket. */
class HyperVSocket internal constructor() : AutoCloseable {
  /**
   * This flag is only set by close, which does nothing else and may be called repeatedly.
   */
  var isClosed: Boolean = false
    private set

  override fun close() {
    isClosed = true
  }
}

/**
 * The exception message carries the VM id and port that were asked for.
 */
fun connectToHyperVSocket(scope: CoroutineScope, vmId: UUID, port: UInt): HyperVSocket =
  throw UnsupportedOperationException("Hyper-V sockets exist only on Windows (VM $vmId, port $port)")

suspend fun HyperVSocket.readToBufCompletely(buffer: ByteBuffer): Unit = throw UnsupportedOperationException("Hyper-V sockets exist only on Windows")

suspend fun HyperVSocket.writeToBufCompletely(buffer: ByteBuffer): Unit = throw UnsupportedOperationException("Hyper-V sockets exist only on Windows")

class HyperVSocketAddress : SocketAddress()

/**
 * The scope and socket are held but not used by newChannel.
 */
class HyperVChannelFactory(private val scope: CoroutineScope, private val socket: HyperVSocket) : ChannelFactory<Channel> {
  override fun newChannel(): Channel = throw UnsupportedOperationException("Hyper-V sockets exist only on Windows")
}
