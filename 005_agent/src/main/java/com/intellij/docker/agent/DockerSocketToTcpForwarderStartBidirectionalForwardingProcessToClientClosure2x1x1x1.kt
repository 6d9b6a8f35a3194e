/*
 * Suspend lambda for the process-to-client direction of the forwarding; it holds the process's
 * readable channel and the client socket.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.util.safeCatching
import kotlinx.coroutines.CoroutineScope
import java.nio.channels.ReadableByteChannel
import java.nio.channels.SocketChannel

internal class DockerSocketToTcpForwarderStartBidirectionalForwardingProcessToClientClosure2x1x1x1(
  private val processInput: ReadableByteChannel,
  private val clientSocket: SocketChannel,
) : suspend (CoroutineScope) -> Result<Unit> {
  override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
    // The copy runs in a fresh x1x1 closure over the same two channels, and safeCatching turns it
    // into the Result<Unit> returned here.
    return safeCatching(DockerSocketToTcpForwarderStartBidirectionalForwardingProcessToClientClosure2x1x1x1x1(processInput, clientSocket))
  }
}
