/*
 * Suspend lambda that accepts one connection from the given server socket; the result is null if
 * the channel is non-blocking and nothing is pending.
 */
package com.intellij.docker.agent

import kotlinx.coroutines.CoroutineScope
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

internal class DockerSocketToTcpForwarderStartDockerSocketForwarderJobClientSocketClosure1x1x1(
  private val serverSocket: ServerSocketChannel,
) : suspend (CoroutineScope) -> SocketChannel? {
  override suspend fun invoke(scope: CoroutineScope): SocketChannel? {
    return serverSocket.accept()
  }
}
