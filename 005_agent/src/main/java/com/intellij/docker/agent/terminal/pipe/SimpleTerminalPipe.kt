package com.intellij.docker.agent.terminal.pipe

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runInterruptible

/**
 * Two-way byte pipe between a terminal and a process: what the process prints goes into
 * [outToTerminalChannel]; what the terminal sends ([sendTerminalInput]) comes out of [stdin].
 */
open class SimpleTerminalPipe(parentCoroutineScope: CoroutineScope) : DockerBasePipe {
  /**
   * A SupervisorJob child of the parent's job: the parent's cancellation reaches this scope, while
   * a failing child here cancels neither its siblings nor the parent, and close cancels only this
   * scope.
   */
  val scope: CoroutineScope =
    CoroutineScope(parentCoroutineScope.coroutineContext + SupervisorJob(parentCoroutineScope.coroutineContext[Job]))

  /**
   * Unlimited, so the trySend in showCursor never fails for lack of room while the channel is
   * open.
   */
  val outToTerminalChannel: Channel<ByteArray> = Channel(Channel.UNLIMITED)

  private val terminalInput = PipedOutputStream()
  /**
   * 64 KiB buffer; sendTerminalInput blocks when it is full until transferTerminalInputTo reads.
   */
  val stdin: InputStream = PipedInputStream(terminalInput, 64 * 1024)

  @Volatile
  private var closed = false

  /** Whether the terminal shows its cursor; setting it sends the terminal the escape sequence. */
  @set:JvmName("updateShowCursor")
  var showCursor: Boolean = true
    set(value) {
      field = value
      outToTerminalChannel.trySend((if (value) "\u001B[?25h" else "\u001B[?25l").toByteArray())
    }

  override fun isClosed(): Boolean = closed

  fun sendTerminalInput(bytes: ByteArray) {
    terminalInput.write(bytes)
    terminalInput.flush()
  }

  /** Copies terminal input to [output] until the pipe closes. */
  suspend fun transferTerminalInputTo(output: OutputStream) {
    runInterruptible(Dispatchers.IO) {
      val buffer = ByteArray(8192)
      while (true) {
        // A read failure, such as after the writing side closes, ends the copy like end of stream.
        val read = try { stdin.read(buffer) } catch (e: java.io.IOException) { -1 }
        if (read < 0) break
        output.write(buffer, 0, read)
        output.flush()
      }
    }
  }

  override fun close() {
    // A second close does nothing.
    if (closed) return
    closed = true
    outToTerminalChannel.close()
    runCatching { terminalInput.close() }
    scope.cancel()
  }
}
