/*
 * Connects a container's Docker streams to blocking Java streams and futures. In attach, frames
 * from the docker-java callback are pushed into coroutine channels that back input streams, and an
 * output stream feeds the container's stdin. Its exit code future waits for both the container's
 * next exit and the callback's close. doExec starts an exec instance, hands each frame to byte
 * consumers and completes its future with the exit code read once the callback closes. The
 * execCommand overloads wrap doExec with string consumers or with channel-backed streams, and
 * await gathers those streams into a ProcessResult.
 */
@file:JvmName("DockerRemoteUtilsKt")

package com.intellij.docker.agent.remote

import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.model.StreamType
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.WaitContainerCondition
import com.intellij.docker.agent.cli.ProcessResult
import com.intellij.docker.agent.cli.throwExceptionOnError
import com.intellij.docker.agent.util.createExecCmd
import com.intellij.platform.util.coroutines.channel.ChannelInputStream
import com.intellij.platform.util.coroutines.channel.ChannelOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.Closeable
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

private val LOG: Logger = LoggerFactory.getLogger(DockerAgentContainer::class.java)

/**
 * Used by both callbacks for any frame type other than STDOUT, RAW or STDERR, such as STDIN.
 */
private fun StreamType.throwUnknownStreamTypeException() {
  throw IllegalStateException("Unknown stream type: ${this@throwUnknownStreamTypeException}")
}

@ApiStatus.Internal
fun DockerAgentContainer.attach(): DockerAttachResult {
  // All three channels are rendezvous channels, so each send waits until a reader takes the chunk.
  val stdin = Channel<ByteArray>()
  val stdout = Channel<ByteArray>()
  val stderr = Channel<ByteArray>()
  val attachedFuture = CompletableFuture<Unit>()
  val stdInDone = CompletableFuture<Unit>()

  val exitCodeFuture = waitContainer(WaitContainerCondition.NEXT_EXIT)
  // The exit code is released only after the container exits and the callback's close has closed
  // stdin. For example, an exit with code 3 keeps exitCodePromise pending until close runs.
  val exitCodePromise = exitCodeFuture.thenCompose { code -> stdInDone.thenApply { code } }

  agent.dockerClient
    .attachContainerCmd(containerId)
    .withFollowStream(true)
    .withStdErr(true)
    .withStdOut(true)
    .withStdIn(ChannelInputStream.forArrays(agent.scope, stdin))
    .use { cmd ->
      cmd.exec(object : ResultCallback.Adapter<Frame?>() {
        override fun onStart(closeable: Closeable?) {
          // Unblocks attachedFuture.get() below once the attach stream is live.
          attachedFuture.complete(Unit)
        }

        override fun onNext(item: Frame?) {
          item ?: return
          when (item.streamType) {
            StreamType.STDOUT, StreamType.RAW -> {
              if (LOG.isTraceEnabled) {
                // The payload is decoded only when trace logging is on.
                LOG.trace("Received ${item.payload.decodeToString()}")
              }
              // The payload is copied so the channel holds its own array. trySendBlocking blocks
              // this callback thread until a reader takes the chunk or the channel closes, and a
              // failure is only logged.
              stdout.trySendBlocking(item.payload.copyOf())
                .onSuccess { LOG.trace("Success") }
                .onFailure { ex -> LOG.trace("Failed to send", ex) }
            }
            StreamType.STDERR -> {
              // Like stdout, this blocks until someone reads the stderr stream; the send result is
              // ignored.
              stderr.trySendBlocking(item.payload.copyOf())
            }
            else -> {
              item.streamType.throwUnknownStreamTypeException()
            }
          }
        }

        override fun onError(throwable: Throwable?) {
          // Completing here too lets attach return when attaching fails, and the streams are then
          // closed at once.
          attachedFuture.complete(Unit)
          close()
        }

        override fun close() {
          // The finally makes sure stdInDone completes even if closing stdin throws, so
          // exitCodePromise cannot wait on it forever.
          try {
            stdin.close()
          }
          finally {
            stdInDone.complete(Unit)
          }
          stdout.close()
          stderr.close()
          super.close()
        }
      })
    }
  // wait until the attach callback has started or failed
  attachedFuture.get()
  // The stdout and stderr streams read the channels filled in onNext and end when close shuts
  // those channels.
  return DockerAttachResult(
    ChannelOutputStream.forArrays(stdin),
    ChannelInputStream.forArrays(agent.scope, stdout),
    ChannelInputStream.forArrays(agent.scope, stderr),
    exitCodePromise
  )
}

@ApiStatus.Internal
@JvmOverloads
fun DockerAgentContainer.execCommand(
  vararg command: String,
  withPty: Boolean = false,
  user: String? = null,
  workingDir: String? = null,
  envVars: List<String> = emptyList(),
  onOutput: Consumer<String>,
  onError: Consumer<String>,
): CompletableFuture<Int> {
  // Each chunk becomes a String using the platform default charset, so a multibyte character split
  // across two frames is decoded in two separate pieces.
  return doExec(this, *command, withPty = withPty, user = user, workingDir = workingDir, envVars = envVars,
                onOutput = { onOutput.accept(String(it)) },
                onError = { onError.accept(String(it)) })
}

/**
 * Gathers the output with await, then passes the ProcessResult to throwExceptionOnError.
 */
suspend fun DockerExecResult.awaitAndThrowExceptionOnError() {
  this.await().throwExceptionOnError()
}

suspend fun DockerExecResult.await(): ProcessResult = withContext(Dispatchers.IO) {
  // Both streams are drained at the same time on IO threads, so a producer blocked on one stream
  // cannot stall reading of the other.
  val stdout = async { this@await.stdout.readAllBytes().decodeToString().lines() }
  val stderr = async { this@await.stderr.readAllBytes().decodeToString().lines() }
  val exitCode = this@await.exitCode.await()
  // Output is split into lines. For example, "a\nb\n" gives ["a", "b", ""].
  ProcessResult(exitCode, stdout.await(), stderr.await())
}

private fun doExec(
  container: DockerAgentContainer,
  vararg command: String,
  withPty: Boolean = false,
  user: String? = null,
  workingDir: String? = null,
  envVars: List<String> = emptyList(),
  onOutput: Consumer<ByteArray>,
  onError: Consumer<ByteArray>,
): CompletableFuture<Int> {
  // The exec id is needed both to start the exec and later to inspect its exit code.
  val execID = createExecCmd(container, withPty = withPty, command = command, workingDir = workingDir, envVars = envVars, userName = user)
  val promise = CompletableFuture<Int>()
  // Any exception while starting the exec fails the promise instead of propagating to the caller.
  try {
    container.agent.dockerClient.execStartCmd(execID)
      .withDetach(false)
      .withTty(withPty)
      .use { cmd ->
        cmd.exec(object : ResultCallback.Adapter<Frame?>() {
          override fun onNext(item: Frame?) {
            item ?: return
            when (item.streamType) {
              StreamType.STDOUT, StreamType.RAW -> {
                onOutput.accept(item.payload.copyOf())
              }
              StreamType.STDERR -> {
                onError.accept(item.payload.copyOf())
              }
              else -> {
                item.streamType.throwUnknownStreamTypeException()
              }
            }
          }

          override fun onError(throwable: Throwable?) {
            // use closes this callback after the promise fails, which runs close below. Its
            // complete call then has no effect because the promise is already done.
            use {
              promise.completeExceptionally(throwable)
            }
          }

          override fun close() {
            try {
              // Read after the stream has ended; a missing exit code maps to -1.
              val code = container.agent.dockerClient.inspectExecCmd(execID).use {
                it.exec().exitCodeLong ?: -1L
              }
              // toIntExact throws ArithmeticException for values outside the Int range, and the
              // catch turns that into a failed promise.
              promise.complete(Math.toIntExact(code))
            }
            catch (e: Exception) {
              LoggerFactory.getLogger(DockerAgent::class.java).warn("Failed to complete promise", e)
              promise.completeExceptionally(e)
            }
          }
        })
      }
  }
  catch (e: Exception) {
    promise.completeExceptionally(e)
  }
  return promise
}

@ApiStatus.Internal
fun DockerAgentContainer.execCommandAsRoot(
  vararg command: String,
  withPty: Boolean = false,
  redirectErrorStream: Boolean = false,
  workingDir: String? = null,
  envVars: List<String> = emptyList(),
): DockerExecResult {
  // Runs as user id 0 through the overload that returns streams.
  return execCommand(*command, withPty = withPty, user = "0", redirectErrorStream = redirectErrorStream, workingDir = workingDir,
                     envVars = envVars)
}

@ApiStatus.Internal
@JvmOverloads
fun DockerAgentContainer.execCommand(
  vararg command: String,
  withPty: Boolean = false,
  user: String? = null,
  redirectErrorStream: Boolean = false,
  workingDir: String? = null,
  envVars: List<String> = emptyList(),
): DockerExecResult {
  // Both channels are rendezvous channels wrapped as input streams on the agent scope, so doExec's
  // callback blocks until each chunk is read.
  val stdOut = Channel<ByteArray>()
  val stdOutChannel = ChannelInputStream.forArrays(agent.scope, stdOut)
  val stdErr = Channel<ByteArray>()
  val stdErrChannel = ChannelInputStream.forArrays(agent.scope, stdErr)

  val exitCodeFuture = doExec(this,
                           *command,
                           withPty = withPty,
                           user = user,
                           workingDir = workingDir,
                           envVars = envVars,
                           onOutput = { stdOut.trySendBlocking(it) },
                           onError = {
                             if (redirectErrorStream) {
                               // With redirectErrorStream, stderr chunks are merged into stdout in
                               // arrival order, and the stderr stream receives nothing.
                               stdOut.trySendBlocking(it)
                             }
                             else {
                               // Like stdout, stderr uses a blocking send on a rendezvous
                               // channel, so an error chunk waits until a reader takes it.
                               stdErr.trySendBlocking(it)
                             }
                           })

  // Once the exit code arrives, both streams are closed so that readers reach the end of input.
  exitCodeFuture.thenAccept {
    stdOutChannel.close()
    stdErrChannel.close()
  }

  return DockerExecResult(
    stdOutChannel,
    stdErrChannel,
    exitCodeFuture
  )
}
