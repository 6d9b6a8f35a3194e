/*
 * Keeps user data per key in a concurrent map, so threads can read and update it without extra
 * locking, and lets the owner drop every entry with one call to clear().
 */
package com.intellij.docker

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import java.util.concurrent.ConcurrentHashMap

/** User data that can be dropped all at once (a connection's cache, cleared when its settings change). */
class ClearableUserDataHolder : UserDataHolderEx {
  private val map = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = map[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    // A null value removes the key, because ConcurrentHashMap cannot hold null values; getUserData
    // then returns null for that key.
    if (value == null) map.remove(key) else map[key] = value
  }

  /**
   * Hands back the value already stored when there is one; otherwise it stores the given value and
   * returns it.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = map.putIfAbsent(key, value) as T? ?: value

  override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = when {
    // A null old value means the key is absent. Null to null succeeds at once. Otherwise the new
    // value is stored only if no value is there yet.
    oldValue == null -> newValue == null || map.putIfAbsent(key, newValue as Any) == null
    newValue == null -> map.remove(key, oldValue)
    else -> map.replace(key, oldValue, newValue)
  }

  fun clear() = map.clear()
}
