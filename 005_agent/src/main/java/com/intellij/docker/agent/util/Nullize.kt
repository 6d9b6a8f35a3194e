package com.intellij.docker.agent.util

/** Null for a null or empty string, the string otherwise. */
fun nullize(value: String?): String? = if (value.isNullOrEmpty()) null else value

/** Null for a null or empty list. */
fun <T> nullize(list: List<T>?): List<T>? = if (list.isNullOrEmpty()) null else list

/** Null for a null or empty string. */
@JvmName("nullizeString")
fun String?.nullize(): String? = if (isNullOrEmpty()) null else this

/** Null for a null or empty array. */
fun <T> Array<T>?.nullize(): Array<T>? = if (isNullOrEmpty()) null else this

/**
 * The JvmName keeps this apart from nullize(list), since on the JVM both would share one static
 * signature.
 */
@JvmName("nullizeListReceiver")
fun <T> List<T>?.nullize(): List<T>? = if (isNullOrEmpty()) null else this
