// Stand-in for the IDE platform's collection nullize helper.
package com.intellij.util.containers

fun <T> Collection<T>?.nullize(): Collection<T>? = if (isNullOrEmpty()) null else this

fun <T> List<T>?.nullize(): List<T>? = if (isNullOrEmpty()) null else this
