// Stand-in for the IDE platform's user data helpers.
package com.intellij.openapi.util

fun <T : Any> UserDataHolderEx.getOrCreateUserData(key: Key<T>, producer: () -> T): T =
  getUserData(key) ?: putUserDataIfAbsent(key, producer())

fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }
