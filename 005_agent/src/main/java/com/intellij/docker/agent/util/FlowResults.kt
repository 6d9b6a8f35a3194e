package com.intellij.docker.agent.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/** The successful values; each failure goes to [onFailure] and collection goes on. */
fun <T> Flow<Result<T>>.unwrapResults(onFailure: suspend (Throwable) -> Unit): Flow<T> = mapNotNull { result ->
  result.onFailure { onFailure(it) }.getOrNull()
}

/** Collects the flow's lists item by item. */
suspend fun <T> Flow<List<T>>.flatCollect(action: suspend (T) -> Unit) {
  // Items are handled in order, and the next list is not collected until action has returned for
  // every item of this one.
  collect { items -> items.forEach { action(it) } }
}
