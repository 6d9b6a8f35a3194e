// Stand-in for the host's eel API: a deferred whose state can be read without completing it from outside.
package com.intellij.platform.eel

import kotlinx.coroutines.Deferred

class SafeDeferred<T>(private val deferred: Deferred<T>) {
  sealed interface State<out T> {
    data object Active : State<Nothing>
    data class Finished<T>(val result: Result<T>) : State<T>
  }

  val state: State<T>
    get() = if (!deferred.isCompleted) State.Active
    else State.Finished(deferred.getCompletionExceptionOrNull()?.let { Result.failure(it) } ?: Result.success(deferred.getCompleted()))

  suspend fun await(): T = deferred.await()
}
