package com.intellij.docker.agent.progress

import com.github.dockerjava.api.async.ResultCallbackTemplate
import com.intellij.docker.agent.OngoingProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A docker-java stream callback that is also an [OngoingProcess]: cancelling closes the stream,
 * waiting blocks (interruptibly, on the IO pool) until it ends and rethrows its failure.
 */
abstract class AgentResultCallbackTemplate<T> : ResultCallbackTemplate<AgentResultCallbackTemplate<T>, T>(), OngoingProcess {
  override fun cancel() {
    // Closing the stream is the only way this process stops.
    close()
  }

  override suspend fun waitForCompletion() {
    // The blocking wait runs on the IO pool, holding no caller thread. Cancelling the coroutine
    // interrupts it.
    runInterruptible(Dispatchers.IO) { awaitCompletion() }
  }

  /** Ignores the items; subclasses pick what they need. */
  open class Adapter<T> : AgentResultCallbackTemplate<T>() {
    override fun onNext(item: T?) {}
  }
}
