package com.intellij.docker

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/** The plug-in's application-wide coroutine scope, ended when the application (or the plug-in) goes. */
@Service(Service.Level.APP)
class DockerMainCoroutineScopeHolder(val scope: CoroutineScope) : CoroutineScope by scope {

  /** A scope whose failure or cancellation does not reach this one, cancelled with it. */
  fun createChildScope(supervisor: Boolean = true): CoroutineScope = childScope(null, supervisor)

  /**
   * The name shows in coroutine dumps; without one the scope is named "Docker".
   */
  fun createNamedChildScope(name: String, supervisor: Boolean = true): CoroutineScope = childScope(name, supervisor)

  /** A child scope whose coroutines also run with [context] (a modality, for example). */
  fun createChildScope(context: kotlin.coroutines.CoroutineContext, supervisor: Boolean): CoroutineScope =
    CoroutineScope(childScope(null, supervisor).coroutineContext + context)

  /** Starts [block] in this scope and hands back its pending result. */
  fun <T> runAsync(block: suspend CoroutineScope.() -> T): Deferred<T> = scope.async(block = block)

  /** A value computed once in this scope, on the first request for it. */
  fun <T> suspendingLazy(initializer: suspend CoroutineScope.() -> T): com.intellij.util.SuspendingLazy<T> =
    com.intellij.util.suspendingLazy(scope, initializer = initializer)

  private fun childScope(name: String?, supervisor: Boolean): CoroutineScope {
    // The holder's job is the parent, so cancelling the holder cancels every child scope.
    val parent = scope.coroutineContext[Job]
    // With supervisor, one failed coroutine leaves its siblings running; a plain Job cancels the
    // whole child scope.
    val job = if (supervisor) SupervisorJob(parent) else Job(parent)
    return CoroutineScope(scope.coroutineContext + job + (name?.let { CoroutineName(it) } ?: CoroutineName("Docker")))
  }

  companion object {
    @JvmStatic
    fun getInstance(): DockerMainCoroutineScopeHolder = service()

    val instance: DockerMainCoroutineScopeHolder
      @JvmName("instance") get() = getInstance()
  }
}
