/*
 * create queues the start request on an unlimited input channel, opens the execProcess stream and
 * waits for the first event. Only on STARTED does it launch a pump that routes output into two
 * EelOutputChannels and completes the exit deferred. Stdin, pty resizes and signals queue
 * ProcessInput messages on that same channel without suspending. Once the pump ends it closes the
 * channel, after which stdin sends throw and other inputs are dropped. convertToJavaProcess and
 * the private InputStream adapter give blocking views over these channels.
 */
package com.intellij.platform.ijent.impl.base

import com.google.protobuf.ByteString
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelProcess
import com.intellij.platform.eel.ExecuteProcessException
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendApi
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.eel.provider.utils.EelOutputChannel
import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentUnavailableException
import com.intellij.platform.ijent.impl.proto.IjentGrpcGrpcKt
import com.intellij.platform.ijent.impl.proto.ProcessEvent
import com.intellij.platform.ijent.impl.proto.ProcessInput
import com.intellij.platform.ijent.impl.proto.Signal
import com.intellij.platform.ijent.impl.proto.StartProcessRequest
import com.intellij.platform.ijent.impl.proto.nothing
import com.intellij.platform.ijent.impl.proto.processInput
import com.intellij.platform.ijent.impl.proto.pty
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * One process on the agent, over one `execProcess` stream: the start request goes first, then stdin and signals;
 * the agent answers with the pid, then output and the exit code.
 */
internal class GrpcIjentChildProcessDelegate private constructor(
  val pid: EelApi.Pid,
  private val inputs: Channel<ProcessInput>,
  val stdout: EelReceiveChannel,
  val stderr: EelReceiveChannel,
  val exitCode: SafeDeferred<Int>,
) {
  /**
   * Sends use trySend on an unlimited channel, so they fail only after the pump has closed it.
   */
  val stdin: EelSendChannel = object : EelSendChannel {
    @EelSendApi
    override suspend fun send(src: ByteBuffer) {
      // copyFrom consumes src's remaining bytes, which leaves the caller's buffer advanced to its
      // limit.
      val bytes = ByteString.copyFrom(src)
      if (inputs.trySend(processInput { stdin = bytes }).isFailure) throw IjentUnavailableException.CommunicationFailure("The process has exited")
    }

    override suspend fun close(err: Throwable?) {
      // The trySend result is not checked, so closing stdin after the stream has ended does not
      // throw.
      inputs.trySend(processInput { closeStdin = nothing {} })
    }

    // This reports closed only once the whole input channel is closed, not merely after closeStdin
    // was queued.
    override val isClosed: Boolean get() = inputs.isClosedForSend
    override val prefersDirectBuffers: Boolean = false
  }

  suspend fun resizePty(columns: Int, rows: Int) {
    // As with signals, a resize queued after the stream has ended is dropped without an error.
    inputs.trySend(processInput { resizePty = pty { this.columns = columns; this.rows = rows } })
  }

  suspend fun interrupt() = signal(Signal.SIGINT)
  suspend fun terminate() = signal(Signal.SIGTERM)
  suspend fun kill() = signal(Signal.SIGKILL)

  private fun signal(signal: Signal) {
    inputs.trySend(processInput { this.signal = signal })
  }

  /** A blocking [Process] view of [process], whose streams may be filtered by a wrapper. */
  fun convertToJavaProcess(process: EelProcess): Process = object : Process() {
    // Both streams are created with the view, each wrapping its channel with its own 8192-byte
    // buffer.
    private val input = process.stdout.asInputStream()
    private val error = process.stderr.asInputStream()
    private val output = object : OutputStream() {
      // Only the low byte of b is written, as the OutputStream contract requires.
      override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
      // Each write blocks the calling thread until the suspending send has returned.
      override fun write(b: ByteArray, off: Int, len: Int) = runBlocking { process.stdin.send(ByteBuffer.wrap(b, off, len)) }
      override fun close() = runBlocking { process.stdin.close(null) }
    }

    override fun getOutputStream(): OutputStream = output
    override fun getInputStream(): InputStream = input
    override fun getErrorStream(): InputStream = error
    override fun waitFor(): Int = runBlocking { process.exitCode.await() }
    // Unlike waitFor, this does not block. It reads the deferred's state, rethrowing the failure
    // if the stream broke, and throws IllegalThreadStateException while the process runs.
    override fun exitValue(): Int = when (val state = process.exitCode.state) {
      is SafeDeferred.State.Finished -> state.result.getOrThrow()
      SafeDeferred.State.Active -> throw IllegalThreadStateException("The process has not exited")
    }
    override fun destroy() = runBlocking { process.terminate() }
    override fun destroyForcibly(): Process = apply { runBlocking { process.kill() } }
    override fun pid(): Long = process.pid.value
  }

  companion object {
    suspend fun create(
      parentCoroutineScope: IjentScope,
      ijentStub: IjentGrpcGrpcKt.IjentGrpcCoroutineStub,
      startProcessRequest: StartProcessRequest,
    ): GrpcIjentChildProcessDelegate {
      // UNLIMITED means trySend never fails for lack of room, and queuing start before subscribing
      // makes it the first message sent.
      val inputs = Channel<ProcessInput>(Channel.UNLIMITED)
      inputs.send(processInput { start = startProcessRequest })
      // produceIn collects the gRPC flow in the parent scope and buffers events until they are
      // received.
      val events = ijentStub.execProcess(inputs.consumeAsFlow()).produceIn(parentCoroutineScope.s)
      val first = wrapGrpcErrors(parentCoroutineScope) { events.receive() }
      when (first.eventCase) {
        ProcessEvent.EventCase.STARTED -> Unit
        // On a start error, the input channel is closed and the event stream cancelled so neither
        // lingers, then the agent's error is thrown.
        ProcessEvent.EventCase.START_ERROR -> {
          inputs.close()
          events.cancel()
          throw ExecuteProcessException(0, first.startError)
        }
        else -> error("The first answer to a process start must be the pid, got ${first.eventCase}")
      }
      val stdout = EelOutputChannel(false)
      val stderr = EelOutputChannel(false)
      val exit = CompletableDeferred<Int>()
      // The pump lives in the parent scope, not in the caller's coroutine, so create can return
      // while events keep flowing.
      parentCoroutineScope.s.launch {
        try {
          wrapGrpcErrors(parentCoroutineScope) {
            for (event in events) {
              when (event.eventCase) {
                ProcessEvent.EventCase.STDOUT -> stdout.send(event.stdout.asReadOnlyByteBuffer())
                ProcessEvent.EventCase.STDERR -> stderr.send(event.stderr.asReadOnlyByteBuffer())
                // complete ignores later calls, so the first EXIT_CODE wins.
                ProcessEvent.EventCase.EXIT_CODE -> exit.complete(event.exitCode)
                else -> error("Unexpected process event ${event.eventCase}")
              }
            }
          }
        }
        catch (e: Throwable) {
          // Any failure, cancellation included, becomes the exit result before it is rethrown.
          exit.completeExceptionally(e)
          throw e
        }
        finally {
          // Closing inputs makes later stdin sends throw and signals drop; closing the output
          // channels lets readers of stdout and stderr finish.
          inputs.close()
          stdout.close(null)
          stderr.close(null)
          // This does nothing when an exit code or a failure has already completed exit. Otherwise
          // a stream that ended without EXIT_CODE still releases waiters with this failure.
          exit.completeExceptionally(IjentUnavailableException.CommunicationFailure("The agent ended the process stream without an exit code"))
        }
      }
      return GrpcIjentChildProcessDelegate(PidImpl(first.started.pid), inputs, stdout.exposedSource, stderr.exposedSource, SafeDeferred(exit))
    }

    private fun EelReceiveChannel.asInputStream(): InputStream = object : InputStream() {
      // Allocating and then flipping leaves position 0 and limit 0, an empty buffer, so the first
      // read fetches from the channel.
      private val buffer = ByteBuffer.allocate(8192).flip()

      override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
      }

      override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        // The buffer is refilled only once every buffered byte has been handed out; clear and flip
        // turn what receive wrote into readable bytes.
        if (!buffer.hasRemaining()) {
          buffer.clear()
          val result = runBlocking { receive(buffer) }
          buffer.flip()
          // EOF that brought no bytes ends the stream, while EOF that came with bytes still lets
          // those bytes be returned first.
          if (result == ReadResult.EOF && !buffer.hasRemaining()) return -1
        }
        // For example, len 100 with 30 bytes buffered copies 30 and returns 30, fewer than asked,
        // which InputStream allows.
        val n = minOf(len, buffer.remaining())
        buffer.get(b, off, n)
        return n
      }
    }
  }
}
