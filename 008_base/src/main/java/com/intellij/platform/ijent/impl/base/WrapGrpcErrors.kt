package com.intellij.platform.ijent.impl.base

import com.intellij.platform.ijent.IjentScope
import com.intellij.platform.ijent.IjentUnavailableException
import io.grpc.Status
import io.grpc.StatusException
import java.util.concurrent.RejectedExecutionException
import kotlinx.coroutines.job

/**
 * A lost connection becomes [IjentUnavailableException]: the cause that ended the agent's scope if it has ended, a
 * communication failure otherwise. Other gRPC errors are unexpected.
 */
internal suspend fun <T> wrapGrpcErrors(ijentProcessScope: IjentScope, block: suspend () -> T): T {
  try {
    return block()
  }
  catch (err: StatusException) {
    // Only UNAVAILABLE and CANCELLED count as a lost connection.
    if (err.status.code == Status.Code.UNAVAILABLE || err.status.code == Status.Code.CANCELLED) {
      // If the agent's scope is no longer active, the cause that ended it is reported, so callers
      // learn why the agent went away. Otherwise a CommunicationFailure is thrown.
      throw (ijentProcessScope.s.coroutineContext.job.takeIf { !it.isActive }
               ?.getCancellationException()?.let { IjentUnavailableException.unwrapFromCancellationExceptions(it) }
             ?: IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", err))
    }
    throw RuntimeException("Unexpected error during communication with IJent", err)
  }
  catch (err: RejectedExecutionException) {
    // An executor that refuses new work is treated as a lost connection as well.
    throw IjentUnavailableException.CommunicationFailure("Connection to IJent suddenly terminated", err)
  }
}
