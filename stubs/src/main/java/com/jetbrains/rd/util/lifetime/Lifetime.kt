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
  fun terminate() = doTerminate()
}
