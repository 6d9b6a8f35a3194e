/*
 * Mirrors the other completion handler for the client-to-process direction. It traces that
 * direction's failure and closes the process output. It then awaits the process-to-client job and
 * returns that job's Result.
 */
package com.intellij.docker.agent

import java.nio.channels.WritableByteChannel

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Called when the client-to-process direction ends: closes the process output and waits for the other direction.
internal class DockerSocketToTcpForwarderStartBidirectionalForwardingClosure2x1x1x1x2(
  private val processToClient: Deferred<Result<Unit>>,
  private val processOutput: WritableByteChannel,
) : suspend (Result<Unit>) -> Result<Unit> {
  override suspend fun invoke(clientToProcess: Result<Unit>): Result<Unit> {
    clientToProcess.exceptionOrNull()?.let { ex ->
      logger.trace("Client to process transfer failed", ex)
    }
    withContext(Dispatchers.IO + NonCancellable) {
      // This is a full close, because a WritableByteChannel has no shutdownOutput; NonCancellable
      // keeps the close from being skipped on cancellation.
      processOutput.close()
    }
    val awaitedProcessToClient = processToClient.await()
    awaitedProcessToClient.exceptionOrNull()?.let { ex ->
      logger.trace("Process to client transfer failed", ex)
    }
    // A failure of clientToProcess shows up only in the trace log and is not returned.
    return awaitedProcessToClient
  }
}
