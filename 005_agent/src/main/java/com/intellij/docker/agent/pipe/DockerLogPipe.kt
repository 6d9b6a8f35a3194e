package com.intellij.docker.agent.pipe

import com.github.dockerjava.api.command.LogContainerCmd
import com.github.dockerjava.api.model.Frame
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.progress.AgentResultCallbackTemplate
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch

/**
 * Follows a container's log into a terminal. A log reopened for the same container continues
 * after [lastMessageTimestamp] (epoch seconds of the last line shown) instead of repeating the tail.
 */
class DockerLogPipe(
  val lastMessageTimestamp: AtomicInteger,
  context: DockerAgentContext,
  private val containerId: String,
  private val withTimestamps: Boolean,
  private val tail: Int,
) : DockerAsyncCmdAbstractPipe<LogContainerCmd>(context) {

  override fun cmd(): LogContainerCmd {
    val cmd = context.client.logContainerCmd(containerId)
      .withFollowStream(true)
      .withStdOut(true)
      .withStdErr(true)
      .withTimestamps(withTimestamps)
    val since = lastMessageTimestamp.get()
    // A remembered time wins over the tail, and 0 means nothing has been shown yet. A negative
    // tail sets no limit, leaving the engine's default.
    if (since > 0) cmd.withSince(since) else if (tail >= 0) cmd.withTail(tail)
    return cmd
  }

  override fun callback(): AgentResultCallbackTemplate.Adapter<Frame> = LogCallback()

  /** Hands each piece of the log, as text, to [consumer] until the pipe closes. */
  fun subscribe(consumer: (String) -> Unit) {
    scope.launch {
      // This runs in the pipe's scope and ends when the channel closes. Each chunk is decoded as
      // UTF-8 on its own.
      for (bytes in outToTerminalChannel) consumer(bytes.toString(Charsets.UTF_8))
    }
  }

  suspend operator fun invoke(): DockerLogPipe {
    // Returns the pipe itself, so invoking it both starts it and yields it.
    start()
    return this
  }

  private inner class LogCallback : DockerAsyncCmdAbstractPipe<LogContainerCmd>.MyDockerResultCallback() {
    override fun onNext(frame: Frame?) {
      // This is the time the frame arrived, in whole epoch seconds, not the time written in the
      // log line.
      if (frame != null) lastMessageTimestamp.set((System.currentTimeMillis() / 1000).toInt())
      super.onNext(frame)
    }
  }
}
