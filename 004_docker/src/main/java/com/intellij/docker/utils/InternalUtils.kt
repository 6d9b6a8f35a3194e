package com.intellij.docker.utils

import com.intellij.openapi.diagnostic.Logger

/** The engine's list, or an empty one when the call failed; the failure is logged (as an error when [asError]). */
inline fun <reified T> Result<Array<T>>.getOrEmptyArrayAndLogException(asError: Boolean = false, logger: Logger): Array<T> =
  onFailure(InternalUtilsGetOrEmptyArrayAndLogExceptionClosure(asError, logger)).getOrNull() ?: emptyArray()

/** Logs a failed engine call: as an error when [asError], otherwise as a warning. */
class InternalUtilsGetOrEmptyArrayAndLogExceptionClosure(private val asError: Boolean, private val logger: Logger) : (Throwable) -> Unit {
  // The class is public because the public inline function above inlines a reference to it.
  override fun invoke(e: Throwable) {
    if (asError) logger.error(e) else logger.warn(e)
  }
}

/** The engine's answer, or null when the call failed; the failure is logged (as an error when [asError]). */
fun <T> Result<T>.getOrNullAndLogException(logger: Logger, asError: Boolean = false): T? =
  onFailure(InternalUtilsGetOrEmptyArrayAndLogExceptionClosure(asError, logger)).getOrNull()
