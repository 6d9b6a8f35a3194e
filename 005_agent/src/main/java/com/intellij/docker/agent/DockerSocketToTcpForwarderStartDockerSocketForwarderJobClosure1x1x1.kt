package com.intellij.docker.agent

import kotlinx.coroutines.CoroutineScope
import java.nio.channels.SocketChannel

/**
 * Forwards traffic between the client socket and the docker process,
 * then kills the process and closes the socket.
 */
internal class DockerSocketToTcpForwarderStartDockerSocketForwarderJobClosure1x1x1(
  private val clientSocket: SocketChannel?,
  private val process: Process,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The socket is closed on exit even when forwarding fails; the process is destroyed first,
    // inside the use block.
    clientSocket.use {
      try {
        // Throws NullPointerException if accept returned null, yet the socket and process are
        // still cleaned up.
        startBidirectionalForwarding(process, clientSocket!!)
      }
      finally {
        process.destroyForcibly()
      }
    }
  }
}
