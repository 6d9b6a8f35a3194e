/*
 * Adapts a BaseProcessHandler to AsyncCliProcess. await blocks on the IO dispatcher until the
 * handler's process ends, then maps its exit code through resultProducer. Cancelling the awaiting
 * coroutine destroys the process.
 */
package com.intellij.docker.cli

import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.execution.process.BaseProcessHandler

import java.io.OutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible

class AsyncCliProcessImpl<T>(
  private val handler: BaseProcessHandler<Process>,
  private val resultProducer: (exitCode: Int) -> T,
) : AsyncCliProcess<T> {

  override val process: Process
    get() = handler.process

  override val processInput: OutputStream = handler.processInput

  override val isTerminated: Boolean
    get() = handler.isProcessTerminated

  override fun cancel() = handler.destroyProcess()  // not suspendable

  override suspend fun await(): T = coroutineScope {
    // onCancelling = true runs the handler as soon as the job starts cancelling, so the process is
    // destroyed while waitFor is still blocked.
    coroutineContext.job.invokeOnCompletion(onCancelling = true) {
      if (it is CancellationException) {
        cancel()
      }
    }

    val exited = runInterruptible(Dispatchers.IO) {
      handler.waitFor()
    }
    // waitFor returning false is reported as cancellation, not passed to resultProducer.
    if (!exited) {
      throw CancellationException()
    }

    resultProducer(handler.process.exitValue())
  }

  override fun toString(): String = handler.commandLineForLog
}
