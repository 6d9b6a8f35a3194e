// Stand-in for the IDE platform's Key and UserDataHolder.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

open class Key<T>(private val name: String) {
  fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
  fun set(holder: UserDataHolder?, value: T?) = holder?.putUserData(this, value)
  override fun toString(): String = name

  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T
  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean
}

open class UserDataHolderBase : UserDataHolderEx {
  private val map = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = map[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) map.remove(key) else map[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = map.putIfAbsent(key, value) as T? ?: value

  override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = when {
    oldValue == null -> newValue == null || map.putIfAbsent(key, newValue as Any) == null
    newValue == null -> map.remove(key, oldValue)
    else -> map.replace(key, oldValue, newValue)
  }
}
