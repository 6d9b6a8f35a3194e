/*
 * Copies bytes read from the client socket into the process output channel, as a suspend function
 * of a coroutine scope, and returns how the copy ended as a Result.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.util.copyTo
import com.intellij.docker.agent.util.safeCatching

import java.nio.channels.SocketChannel
import java.nio.channels.WritableByteChannel

import kotlinx.coroutines.CoroutineScope

internal class DockerSocketToTcpForwarderStartBidirectionalForwardingClientToProcessClosure2x1x1x1(
  private val clientSocket: SocketChannel,
  private val processOutput: WritableByteChannel,
) : suspend (CoroutineScope) -> Result<Unit> {
  /**
   * The scope argument is unused; the Result comes from safeCatching wrapped around the copy.
   */
  override suspend fun invoke(scope: CoroutineScope): Result<Unit> =
    safeCatching {
      clientSocket.copyTo(processOutput)
    }
}
