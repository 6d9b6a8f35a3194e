// Stand-in for the IDE platform's clearable lazy value: computed once under a lock until dropped.
package com.intellij.util.concurrency

class SynchronizedClearableLazy<T>(private val initializer: () -> T) : Lazy<T> {
  @Volatile private var holder: Any? = UNSET

  override val value: T
    get() {
      holder.let { if (it !== UNSET) @Suppress("UNCHECKED_CAST") return it as T }
      synchronized(this) {
        if (holder === UNSET) holder = initializer()
        @Suppress("UNCHECKED_CAST") return holder as T
      }
    }

  val valueIfInitialized: T?
    @Suppress("UNCHECKED_CAST") get() = holder.takeIf { it !== UNSET } as T?

  override fun isInitialized(): Boolean = holder !== UNSET

  fun drop(): T? = synchronized(this) { valueIfInitialized.also { holder = UNSET } }

  private companion object {
    val UNSET = Any()
  }
}
