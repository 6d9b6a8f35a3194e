/*
 * Runs an asynchronous docker-java command and streams its output frames into a terminal pipe. A
 * subclass supplies the command through cmd() and a callback through callback(), and start() runs
 * them on IO. When the callback starts, it stores a function that closes the docker stream.
 * Closing the pipe runs that function, and closing the callback prints a notice and closes the
 * pipe.
 */
package com.intellij.docker.agent.pipe

import com.github.dockerjava.api.command.AsyncDockerCmd
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.model.StreamType
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.progress.AgentResultCallbackTemplate
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.execOnIO
import kotlinx.coroutines.channels.trySendBlocking
import org.slf4j.LoggerFactory
import java.io.Closeable
import java.io.IOException

abstract class DockerAsyncCmdAbstractPipe<CMD_T : AsyncDockerCmd<CMD_T, Frame>>(
  protected val context: DockerAgentContext,
) : DockerTerminalPipe.WithTty(context.agent.scope) {

  protected abstract fun cmd(): CMD_T

  protected abstract fun callback(): AgentResultCallbackTemplate.Adapter<Frame>

  /**
   * Before the callback has started, myCloseFunction is null and only the terminal pipe is closed.
   */
  final override fun close() {
    myCloseFunction?.invoke()
    super.close()
  }

  // Set once the callback has started; closes the running docker stream
  @Volatile
  private var myCloseFunction: (() -> Unit)? = null

  suspend fun start(): DockerTerminalPipe {
    // The command object is closed when execOnIO returns, and the pipe itself is returned as the
    // result.
    return cmd().use { cmd: CMD_T ->
      cmd.execOnIO(callback())
      return@use this
    }
  }

  protected open inner class MyDockerResultCallback : AgentResultCallbackTemplate.Adapter<Frame>() {
    final override fun onStart(stream: Closeable?) {
      beforeStart()
      // The lambda calls the adapter's close, not the final close below, so the pipe close it
      // triggers does not loop back into this callback.
      myCloseFunction = {
        super.close()
      }
      super.onStart(stream)
    }

    protected open fun beforeStart() {
      ;
    }

    override fun onNext(frame: Frame?) {
      if (frame != null) {
        // Decodes the payload as UTF-8 and turns each LF into CRLF so the terminal also returns
        // the carriage, e.g. "a\nb" becomes "a\r\nb".
        val toPrint = frame.payload.toString(Charsets.UTF_8).replace("\n", "\r\n").toByteArray(Charsets.UTF_8)
        try {
          when (frame.streamType) {
            StreamType.STDOUT, StreamType.RAW, StreamType.STDERR -> {
              // The callback thread blocks until the channel accepts the bytes, and the send
              // result is ignored.
              outToTerminalChannel.trySendBlocking(toPrint)
            }
            else -> {
              LoggerFactory.getLogger(MyDockerResultCallback::class.java).error("unknown stream type:" + frame.streamType)
            }
          }
        }
        catch (e: IOException) {
          onError(e)
        }
      }
    }

    /**
     * The order is: print the notice while the pipe is open, close the docker stream, then close
     * the pipe.
     */
    final override fun close() {
      beforeClose()
      super.close()
      this@DockerAsyncCmdAbstractPipe.close()
    }

    protected open fun beforeClose() {
      showCursor = false
      printInfo(DockerAgentBundle.message("DockerAsyncCmdAbstractPipe.disconnected.from.container"))
    }

  }

  companion object {
    private val logger = LoggerFactory.getLogger(DockerAsyncCmdAbstractPipe::class.java)
  }

}
