// Stand-in for the host's eel API: the result of an eel call, a value or an error.
package com.intellij.platform.eel

sealed interface EelResult<out P, out E> {
  interface Ok<out P> : EelResult<P, Nothing> {
    val value: P
  }

  interface Error<out E> : EelResult<Nothing, E> {
    val error: E
  }
}

fun <P, E> EelResult<P, E>.getOrThrow(): P = when (this) {
  is EelResult.Ok -> value
  is EelResult.Error -> throw (error as? Throwable ?: IllegalStateException(error.toString()))
  else -> error("Unexpected result $this")
}
