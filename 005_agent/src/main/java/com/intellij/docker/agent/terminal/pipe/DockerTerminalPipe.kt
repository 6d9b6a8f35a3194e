/*
 * Delivers terminal resize events, and in the nested WithTty class also colored message output,
 * for a piped terminal. The resize handler records the new size, queues it for
 * listenTerminalResizing and then calls the onTerminalResized hook. WithTty is a
 * DockerMessagesPrinter. Each of its print methods goes through a TtySink whose writer calls
 * print, which encodes the text as UTF-8 and sends it to outToTerminalChannel.
 */
package com.intellij.docker.agent.terminal.pipe

import com.intellij.docker.agent.progress.TtySink
import com.intellij.remoteServer.agent.util.log.TerminalListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.consumeAsFlow

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("unused")
open class DockerTerminalPipe(parentCoroutineScope: CoroutineScope) : SimpleTerminalPipe(parentCoroutineScope) {
  companion object Log {
    private val logger: Logger = LoggerFactory.getLogger(DockerTerminalPipe::class.java)
  }

  var terminalColumns: Int = 0
    private set

  var terminalRows: Int = 0
    private set

  data class TerminalSize(val columns: Int, val row: Int)

  private val myTtyResizeChanel = Channel<TerminalSize>(Channel.BUFFERED)
  val ttyResizeHandler = TerminalListener.TtyResizeHandler { columns: Int, rows: Int ->
    terminalColumns = columns
    terminalRows = rows
    /**
     * trySend never suspends, so a resize is dropped rather than waited for when the buffered
     * channel is full or has already been closed.
     */
    myTtyResizeChanel.trySend(TerminalSize(columns = columns, row = rows))
    onTerminalResized(columns, rows)
  }


  protected open fun onTerminalResized(width: Int, height: Int) {
  }

  /**
   * Experimental way to catch terminal resizing.
   */
  @ApiStatus.Internal
  @ApiStatus.Experimental
  suspend fun listenTerminalResizing(block: (DockerTerminalPipe.TerminalSize) -> Unit) {
    // consumeAsFlow lets only one collector take from the channel. When that collection ends, the
    // channel is cancelled and later resizes are no longer queued.
    myTtyResizeChanel.consumeAsFlow().collect(block)
  }

  override fun close() {
    myTtyResizeChanel.close()
    super.close()
  }

  @Suppress("unused")
  open class WithTty(parentCoroutineScope: CoroutineScope) : DockerTerminalPipe(parentCoroutineScope), DockerMessagesPrinter {
    companion object {
      fun DockerMessagesPrinter.asPipe(): WithTty? = this as? WithTty
    }

    private val ttySink: TtySink = TtySink.wrap { text -> print(text) }
    fun asTtySink(): TtySink = ttySink

    override fun printSuccess(@Nls success: String) {
      ttySink.coloredTtyPrintln(success, TtySink.Colors.GREEN)
    }

    override fun printWarning(@Nls warning: String) {
      ttySink.coloredTtyPrintln(warning, TtySink.Colors.ORANGE)
    }

    override fun printInfo(@Nls info: String) {
      ttySink.coloredTtyPrintln(info, TtySink.Colors.BLUE)
    }

    override fun printError(@Nls error: String) {
      ttySink.coloredTtyPrintln(error, TtySink.Colors.RED)
    }

    @JvmOverloads
    fun println(@Nls text: String = "") {
      ttySink.ttyPrintln(text)
    }

    @Synchronized
    fun print(@Nls text: String) {
      if (logger.isTraceEnabled) {
        // Escape characters and line breaks are made visible, so each chunk of terminal output,
        // control sequences included, appears on one trace line.
        logger.trace(text
          .replace('\u001B', '^')
          .replace("\r", "\\r")
          .replace("\n", "\\n"))
      }

      // trySendBlocking blocks the calling thread while the channel is full. Because print is
      // @Synchronized, chunks from concurrent callers reach the channel whole and in order.
      this.outToTerminalChannel.trySendBlocking(text.toByteArray())
    }

    fun setShowCursor(show: Boolean): WithTty {
      ttySink.ttyCursorShow(show)
      return this
    }

    fun clearScreen() {
      ttySink.ttyClearScreen()
    }
  }
}
