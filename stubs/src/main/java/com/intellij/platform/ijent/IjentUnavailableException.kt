// Stand-in for the host's ijent API: the agent can't be reached any more.
package com.intellij.platform.ijent

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

sealed class IjentUnavailableException(message: String, cause: Throwable?) : IOException(message, cause) {
  class CommunicationFailure(message: String, cause: Throwable? = null) : IjentUnavailableException(message, cause)
  class ClosedByApplication(message: String, cause: Throwable? = null) : IjentUnavailableException(message, cause)

  companion object {
    /** A cancellation caused by an unavailable agent becomes that unavailability; anything else stays as it is. */
    fun unwrapFromCancellationExceptions(e: Throwable): Throwable {
      if (e !is CancellationException) return e
      return generateSequence(e.cause) { it.cause }.firstOrNull { it is IjentUnavailableException } ?: e
    }

    inline fun <T> unwrapFromCancellationExceptions(block: () -> T): T =
      try {
        block()
      }
      catch (e: CancellationException) {
        throw unwrapFromCancellationExceptions(e as Throwable)
      }
  }
}
