// Stand-in for the rd framework's lifetimes: nested scopes whose end runs the actions registered on them.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  private val children = ArrayList<LifetimeDefinition>()
  var isAlive: Boolean = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) synchronized(actions) { actions += action } else action()
  }

  /** A coroutine scope cancelled when the lifetime ends. */
  val coroutineScope: kotlinx.coroutines.CoroutineScope by lazy {
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default).also { scope ->
      onTermination { scope.coroutineContext[kotlinx.coroutines.Job]?.cancel() }
    }
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { child -> synchronized(children) { children += child } }

  protected fun doTerminate() {
    if (!isAlive) return
    isAlive = false
    synchronized(children) { children.toList() }.asReversed().forEach { it.terminate() }
    synchronized(actions) { actions.toList() }.asReversed().forEach { it() }
  }

  companion object {
    @JvmField val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this
  fun terminate(supportsTerminationUnderExecuting: Boolean = false) = doTerminate()
}
