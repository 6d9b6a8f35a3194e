// Stand-in for the IDE platform's recursion guard: a computation for a key is not entered again on the same thread
// while it runs.
package com.intellij.openapi.util

object RecursionManager {
  private val running = ThreadLocal.withInitial { HashSet<Any>() }

  @JvmStatic
  fun <T> doPreventingRecursion(key: Any, memoize: Boolean, computation: Computable<T>): T? {
    val keys = running.get()
    if (!keys.add(key)) return null
    try {
      return computation.compute()
    }
    finally {
      keys.remove(key)
    }
  }
}
