package com.intellij.docker.agent.client

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

/**
 * A socket whose two ends are a process's stdout and stdin, for engines reached through a relay
 * process (`podman system dial-stdio`, `docker system dial-stdio`). The process starts with the socket;
 * closing the socket ends it.
 */
class ProcessBasedDummySocket(processFactory: () -> Process) : Socket() {
  /**
   * The relay starts while the socket is being built. A failing factory means no socket exists.
   */
  private val process: Process = processFactory()
  private var timeout = 0
  /**
   * Volatile so that a close on one thread is seen by isClosed and the shutdown checks on another.
   */
  @Volatile private var closed = false

  override fun getInputStream(): InputStream = process.inputStream
  override fun getOutputStream(): OutputStream = process.outputStream
  /**
   * There is no connect step. The process's streams are there from construction, so the socket is
   * always connected and bound.
   */
  override fun isConnected(): Boolean = true
  override fun isBound(): Boolean = true
  override fun isClosed(): Boolean = closed
  override fun isInputShutdown(): Boolean = closed
  override fun isOutputShutdown(): Boolean = closed
  override fun shutdownOutput() = process.outputStream.close()
  override fun shutdownInput() = process.inputStream.close()
  /**
   * The timeout is only recorded, so that getSoTimeout returns what was set.
   */
  override fun setSoTimeout(timeout: Int) { this.timeout = timeout }
  override fun getSoTimeout(): Int = timeout
  /**
   * An unresolved placeholder address. No network endpoint lies behind the streams.
   */
  override fun getRemoteSocketAddress(): SocketAddress = LOOPBACK
  override fun getLocalSocketAddress(): SocketAddress = LOOPBACK

  override fun close() {
    // A second close returns here without calling destroy again.
    if (closed) return
    closed = true
    process.destroy()
  }

  private companion object {
    val LOOPBACK: SocketAddress = InetSocketAddress.createUnresolved("localhost", 0)
  }
}
