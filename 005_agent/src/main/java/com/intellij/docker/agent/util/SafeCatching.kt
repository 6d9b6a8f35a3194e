package com.intellij.docker.agent.util

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Like runCatching, but cancellation is rethrown instead of caught. */
suspend fun <T> safeCatching(block: suspend CoroutineScope.() -> T): Result<T> =
  try {
    // coroutineScope waits for the block's children, so a child's failure also becomes a failure
    // result.
    Result.success(coroutineScope(block))
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
