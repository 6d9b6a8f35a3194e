package com.intellij.docker.agent

/**
 * Copies a value from one object to another, for example a setting of an inspected container into a new command.
 */
interface ValueTransfer<FROM, TO> {
  fun transferFromTo(from: FROM, to: TO)

  /** Copies one value; a null source value leaves the target as it is. */
  class Simple<FROM, TO, V : Any>(private val getter: (FROM) -> V?, private val setter: (TO, V) -> Unit) : ValueTransfer<FROM, TO> {
    override fun transferFromTo(from: FROM, to: TO) {
      getter(from)?.let { setter(to, it) }
    }
  }

  /** Appends the source's elements after those the target already has; an element already there is not repeated. */
  class CombiningListTransfer<FROM, TO, E>(
    private val sourceGetter: (FROM) -> Array<out E>?,
    private val targetGetter: (TO) -> Array<out E>?,
    private val targetSetter: (TO, List<E>) -> Unit,
  ) : ValueTransfer<FROM, TO> {
    override fun transferFromTo(from: FROM, to: TO) {
      val source = sourceGetter(from) ?: return
      // The target's elements come first: target [a, b] and source [b, c] give [a, b, c]. A null
      // target counts as empty.
      targetSetter(to, ((targetGetter(to)?.toList() ?: emptyList()) + source).distinct())
    }
  }
}
