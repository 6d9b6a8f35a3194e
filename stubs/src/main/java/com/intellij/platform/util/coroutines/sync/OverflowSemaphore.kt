// Stand-in for the IDE platform's overflow semaphore: a limited number of permits and a bounded line of waiters;
// when the line overflows, the oldest (DROP_OLDEST) or the newest (DROP_LATEST) waiter is cancelled.
package com.intellij.platform.util.coroutines.sync

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Semaphore

class OverflowSemaphore(private val permits: Int, private val overflow: BufferOverflow) {
  private val semaphore = Semaphore(permits)
  private val waiting = ArrayDeque<Job>()

  suspend fun <T> withPermit(action: suspend () -> T): T {
    if (!semaphore.tryAcquire()) {
      val me = currentCoroutineContext().job
      synchronized(waiting) {
        if (waiting.size >= permits) {
          when (overflow) {
            BufferOverflow.DROP_OLDEST -> waiting.removeFirst().cancel(CancellationException("dropped by OverflowSemaphore"))
            BufferOverflow.DROP_LATEST -> throw CancellationException("dropped by OverflowSemaphore")
            BufferOverflow.SUSPEND -> {}
          }
        }
        waiting.addLast(me)
      }
      try {
        semaphore.acquire()
      }
      finally {
        synchronized(waiting) { waiting.remove(me) }
      }
    }
    try {
      return action()
    }
    finally {
      semaphore.release()
    }
  }
}
