/*
 * Copies bytes from the process input channel into the client socket. Unlike the opposite
 * direction, there is no safeCatching and the result is Unit, so an exception from copyTo
 * propagates to the caller.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.util.copyTo

import java.nio.channels.ReadableByteChannel
import java.nio.channels.SocketChannel

import kotlinx.coroutines.CoroutineScope

internal class DockerSocketToTcpForwarderStartBidirectionalForwardingProcessToClientClosure2x1x1x1x1(
  private val processInput: ReadableByteChannel,
  private val clientSocket: SocketChannel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    processInput.copyTo(clientSocket)
  }
}
