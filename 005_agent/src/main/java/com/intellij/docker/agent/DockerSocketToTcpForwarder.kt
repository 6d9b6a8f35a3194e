package com.intellij.docker.agent

import com.intellij.docker.agent.util.createChannel
import com.intellij.docker.agent.util.safeCatching
import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.ReadableByteChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.channels.WritableByteChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger("DockerSocketToTcpForwarder")

/**
 * Bridge communicating over a dynamically allocated TCP connection and Docker process.
 *
 * This method starts a TCP socket, returning the bound address and a {@code Closeable} handle to stop the
 * bridge. Whenever the TCP socket receives an incoming connection, this method will launch a process on every
 * connection, bridging the IO of the server socket to the created process.
 *
 * @param [processCreator] Invoked when a new connection arrives at the server socket.
 * @return The established connection information and a handle to stop the bridge.
 */
internal fun CoroutineScope.startDockerSocketForwarder(processCreator: (List<String>) -> Process): Pair<DockerConnectionInfo, Closeable> {
  val serverSocket = ServerSocketChannel.open().apply {
    socket().reuseAddress = true
  }

  // Binding to null picks an ephemeral port on the wildcard address; the actual port is read back
  // from localAddress.
  serverSocket.bind(null)
  val address = serverSocket.localAddress as InetSocketAddress
  val connectionInfo = DockerConnectionInfo("tcp://localhost:${address.port}", null)

  logger.info("Start forwarding. Server socket: address: $address")

  // When the enclosing scope completes or is cancelled, the server socket is closed so a pending
  // accept returns and the port is released.
  coroutineContext.job.invokeOnCompletion {
    serverSocket.close()
  }

  val acceptClientsJob = launch {
    serverSocket.use {
      while (isActive) {
        try {
          // Blocking accept runs on the IO dispatcher so the parent scope's threads stay free;
          // closing the server socket unblocks it with AsynchronousCloseException, which the loop
          // swallows before rechecking isActive.
          val clientSocket = withContext(Dispatchers.IO) {
            // run blocking invocation of `accept` in IO coroutine
            acceptClient(serverSocket)
          }
          // A process is started per accepted connection; if creation fails, only that client
          // socket is closed and the loop keeps accepting.
          safeCatching { startProcess(processCreator) }
            .onFailure { prcError ->
              logger.debug("Process creation failed, closing client socket", prcError)
              runCatching {
                clientSocket.close()
              }
            }
            .getOrNull()?.let { process ->
              launch(block = DockerSocketToTcpForwarderStartDockerSocketForwarderJobClosure1x1x1(clientSocket, process))
            }
        }
        catch (e: AsynchronousCloseException) {
          // ignore
        }
      }
    }
  }

  val closeable = Closeable {
    logger.info("Close forwarder")
    // Closing the socket first breaks the blocking accept; cancelling alone would not interrupt
    // it.
    serverSocket.close()
    acceptClientsJob.cancel()
  }
  return connectionInfo to closeable
}

/**
 * Continuously stream data from a process output to a client socket.
 *
 * We also continuously stream client socket input to process input. Since process input and output are streams
 * (e.g. not channels) we have to close the process output once the client socket closes, thus causing the process
 * to shut down.
 *
 * This method will only return once either the process or the client socket finishes.
 */
internal suspend fun startBidirectionalForwarding(process: Process, clientSocket: SocketChannel) {
  process.inputStream.createChannel().use { processInput ->
    process.outputStream.createChannel(true).use { processOutput ->
      coroutineScope {
        logger.trace("Accept connection from {}", clientSocket.remoteAddress)
        val processToClient: Deferred<*> = async { copyProcessToClient(processInput, clientSocket) }
        val clientToProcess: Deferred<*> = async { copyClientToProcess(clientSocket, processOutput) }

        select {
          processToClient.onAwait {
            onProcessDone(it, clientToProcess, clientSocket)
          }
          clientToProcess.onAwait {
            onClientDone(it, processToClient, processOutput)
          }
        }
      }
    }
  }
}

// The steps above run the lambdas lifted into the closure classes beside this file.
private suspend fun CoroutineScope.acceptClient(serverSocket: ServerSocketChannel): SocketChannel =
  DockerSocketToTcpForwarderStartDockerSocketForwarderJobClientSocketClosure1x1x1(serverSocket)(this)!!

private suspend fun CoroutineScope.startProcess(processCreator: (List<String>) -> Process): Process =
  DockerSocketToTcpForwarderStartDockerSocketForwarderJobProcessClosure1x1x1(processCreator)(this)

private suspend fun CoroutineScope.copyProcessToClient(processInput: ReadableByteChannel, clientSocket: SocketChannel): Result<Unit> =
  DockerSocketToTcpForwarderStartBidirectionalForwardingProcessToClientClosure2x1x1x1(processInput, clientSocket)(this)

private suspend fun CoroutineScope.copyClientToProcess(clientSocket: SocketChannel, processOutput: WritableByteChannel): Result<Unit> =
  DockerSocketToTcpForwarderStartBidirectionalForwardingClientToProcessClosure2x1x1x1(clientSocket, processOutput)(this)

@Suppress("UNCHECKED_CAST")
private suspend fun onProcessDone(processToClient: Any?, clientToProcess: Deferred<*>, clientSocket: SocketChannel): Result<Unit> =
  DockerSocketToTcpForwarderStartBidirectionalForwardingClosure2x1x1x1x1(clientToProcess as Deferred<Result<Unit>>, clientSocket)(processToClient as Result<Unit>)

@Suppress("UNCHECKED_CAST")
private suspend fun onClientDone(clientToProcess: Any?, processToClient: Deferred<*>, processOutput: WritableByteChannel): Result<Unit> =
  DockerSocketToTcpForwarderStartBidirectionalForwardingClosure2x1x1x1x2(processToClient as Deferred<Result<Unit>>, processOutput)(clientToProcess as Result<Unit>)
