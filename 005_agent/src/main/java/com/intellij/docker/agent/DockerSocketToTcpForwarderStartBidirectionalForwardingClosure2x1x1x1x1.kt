/*
 * Handles the end of the process-to-client direction of a two-way forward. It traces any failure
 * of that direction and half-closes the client socket. It then awaits the client-to-process job
 * and returns only that job's Result.
 */
package com.intellij.docker.agent

import java.nio.channels.SocketChannel

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Called when the process-to-client direction ends: half-closes the client socket and waits for the other direction.
internal class DockerSocketToTcpForwarderStartBidirectionalForwardingClosure2x1x1x1x1(
  private val clientToProcess: Deferred<Result<Unit>>,
  private val clientSocket: SocketChannel,
) : suspend (Result<Unit>) -> Result<Unit> {
  override suspend fun invoke(processToClient: Result<Unit>): Result<Unit> {
    processToClient.exceptionOrNull()?.let { ex ->
      logger.trace("Process to client transfer failed", ex)
    }
    // NonCancellable lets the shutdown finish even while the caller is being cancelled, and
    // Dispatchers.IO keeps the blocking call off the caller's thread.
    withContext(Dispatchers.IO + NonCancellable) {
      clientSocket.shutdownOutput()
    }
    val awaitedClientToProcess = clientToProcess.await()
    awaitedClientToProcess.exceptionOrNull()?.let { ex ->
      logger.trace("Client to process transfer failed", ex)
    }
    // The processToClient outcome is only logged and is not part of the returned value.
    return awaitedClientToProcess
  }
}
