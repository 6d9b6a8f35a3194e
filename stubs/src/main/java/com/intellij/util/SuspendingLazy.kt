// Stand-in for the IDE platform's suspending lazy value: computed once in the given scope, awaited by callers.
package com.intellij.util

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

interface SuspendingLazy<out T> {
  suspend fun getValue(): T
  fun isInitialized(): Boolean
  fun getInitialized(): T
}

fun <T> CoroutineScope.suspendingLazy(context: CoroutineContext = EmptyCoroutineContext, initializer: suspend CoroutineScope.() -> T): SuspendingLazy<T> {
  val deferred = async(context, CoroutineStart.LAZY) { initializer() }
  return object : SuspendingLazy<T> {
    override suspend fun getValue(): T = deferred.await()
    override fun isInitialized(): Boolean = deferred.isCompleted
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    override fun getInitialized(): T = deferred.getCompleted()
  }
}

@JvmName("suspendingLazyIn")
fun <T> suspendingLazy(scope: CoroutineScope, context: CoroutineContext = EmptyCoroutineContext, initializer: suspend CoroutineScope.() -> T): SuspendingLazy<T> =
  scope.suspendingLazy(context, initializer)
