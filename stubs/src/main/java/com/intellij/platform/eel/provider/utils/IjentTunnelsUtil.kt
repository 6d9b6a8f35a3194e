// Stand-in for the host's tunnel helpers: a local port whose connections are carried to a port on a machine.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.EelTunnelsApi
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object IjentTunnelsUtil {
  /** Listens on loopback's [localPort] while [scope] lives; each connection is joined to [address] through [tunnels]. */
  fun forwardLocalPort(scope: CoroutineScope, tunnels: EelTunnelsApi, localPort: Int, address: EelTunnelsApi.HostAddress) {
    val server = ServerSocket(localPort, 50, InetAddress.getLoopbackAddress())
    scope.coroutineContext[Job]?.invokeOnCompletion { server.close() }
    scope.launch(Dispatchers.IO) {
      while (!server.isClosed) {
        val client = runCatching { server.accept() }.getOrNull() ?: break
        launch {
          val remote = runCatching { tunnels.getConnectionToRemotePort(address) }.getOrElse { client.close(); return@launch }
          fun pump(from: InputStream, to: OutputStream, end: () -> Unit) = Thread {
            runCatching { from.copyTo(to) }
            runCatching { end() }
          }.apply { isDaemon = true; start() }
          pump(client.getInputStream(), remote.output) { remote.output.close() }
          pump(remote.input, client.getOutputStream()) { client.shutdownOutput(); client.close(); remote.close() }
        }
      }
    }
  }
}
