// Stand-in for the host's eel API: connections to a port on a machine (the local machine's through a socket).
package com.intellij.platform.eel

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface EelTunnelsApi {
  /** A connection to [address] as the machine sees it. */
  suspend fun getConnectionToRemotePort(address: HostAddress): Connection =
    withContext(Dispatchers.IO) { Socket(address.hostname, address.port.toInt()) }.let { socket -> Connection(socket.getInputStream(), socket.getOutputStream(), socket::close) }

  class Connection(val input: InputStream, val output: OutputStream, val close: () -> Unit)

  interface HostAddress {
    val hostname: String
    val port: UShort

    class Builder(private val port: UShort) {
      fun build(): HostAddress = Address("localhost", port)
    }

    private data class Address(override val hostname: String, override val port: UShort) : HostAddress
  }
}
