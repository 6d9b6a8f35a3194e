// Stand-in for the IDE platform's Kotlin logger helpers.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun logger(category: String): Logger = Logger.getInstance(category)

fun Any.thisLogger(): Logger = Logger.getInstance(this::class.java)

inline fun Logger.debug(e: Exception? = null, lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage(), e)
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun Logger.runAndLogException(runnable: () -> Unit) {
  try {
    runnable()
  }
  catch (e: Exception) {
    error(e)
  }
}
