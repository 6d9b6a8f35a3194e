/*
 * Runs submitted suspend tasks in a child scope, one at a time under the semaphore, and passes
 * each outcome to its callback as a Result. The cancel methods stop running and waiting tasks
 * together.
 */
package com.intellij.docker.utils

import com.intellij.docker.agent.util.safeCatching
import com.intellij.platform.util.coroutines.childScope
import com.intellij.platform.util.coroutines.sync.OverflowSemaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow

/**
 * Runs tasks one at a time under a single-permit semaphore that drops the oldest on overflow.
 */
class SingleTaskExecutor(mainScope: CoroutineScope) {
  /**
   * A supervisor scope means one failing task cancels neither the other tasks nor mainScope.
   */
  private val myScope = mainScope.childScope(supervisor = true)
  private val mySemaphore = OverflowSemaphore(permits = 1, overflow = BufferOverflow.DROP_OLDEST)

  fun <T> exec(func: suspend CoroutineScope.() -> T, callback: (Result<T>) -> Unit) {
    myScope.launch {
      // The callback runs while holding the permit, so the next task starts only after it returns.
      mySemaphore.withPermit {
        callback(safeCatching(func))
      }
    }
  }

  fun cancel() {
    myScope.coroutineContext.job.cancel()
  }

  suspend fun cancelAndJoin() {
    myScope.coroutineContext.job.cancelAndJoin()
  }
}
