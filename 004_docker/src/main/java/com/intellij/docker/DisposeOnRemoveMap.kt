package com.intellij.docker

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentMap
import java.util.function.Function

/**
 * A map of disposable values that disposes a value when it leaves the map: removed, replaced by another value, or
 * when the map itself is disposed together with its parent.
 */
class DisposeOnRemoveMap<K : Any, V : Disposable>(private val map: ConcurrentMap<K, V>, parent: Disposable)
  : MutableMap<K, V> by map, Disposable {

  init {
    // The parent's disposal disposes the map, and with it every value still inside.
    Disposer.register(parent, this)
  }

  /**
   * Putting the same instance again keeps it alive; only a different, replaced value is disposed.
   */
  override fun put(key: K, value: V): V? = map.put(key, value).also { old -> if (old != null && old !== value) Disposer.dispose(old) }

  /**
   * Goes through put so that every replaced value is disposed.
   */
  override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }

  override fun remove(key: K): V? = map.remove(key)?.also { Disposer.dispose(it) }

  /**
   * An existing value is kept and nothing is disposed here.
   */
  override fun computeIfAbsent(key: K, mappingFunction: Function<in K, out V>): V = map.computeIfAbsent(key, mappingFunction)

  override fun clear() = removeEntriesBy { true }

  /** Removes and disposes every entry the predicate accepts. */
  fun removeEntriesBy(predicate: (Map.Entry<K, V>) -> Boolean) {
    // Iterates a snapshot, so entries can be removed while looping.
    for (entry in map.entries.toList()) {
      // Removes only if the key still holds this value, so a value replaced meanwhile is not
      // disposed twice.
      if (predicate(entry) && map.remove(entry.key, entry.value)) Disposer.dispose(entry.value)
    }
  }

  override fun dispose() {
    removeEntriesBy { true }
  }
}

/** A collection of disposable elements that disposes an element when it is removed, and all when disposed. */
class DisposeOnRemoveCollection<E : Disposable>(private val elements: MutableCollection<E>, parent: Disposable)
  : MutableCollection<E> by elements, Disposable {

  init {
    Disposer.register(parent, this)
  }

  /**
   * Only an element that was actually in the collection is disposed.
   */
  override fun remove(element: E): Boolean = elements.remove(element).also { if (it) Disposer.dispose(element) }

  override fun clear() {
    // Emptied before any dispose runs, so dispose callbacks see an empty collection.
    val all = elements.toList()
    elements.clear()
    all.forEach { Disposer.dispose(it) }
  }

  override fun dispose() = clear()
}
