// Stand-in for the host's ijent SPI: how the IDE connects to a started agent.
package com.intellij.platform.ijent.spi

import com.intellij.platform.ijent.tcp.MutualTlsCertificates
import java.net.Proxy

sealed interface IjentConnectionStrategy {
  /** Virtual sockets are a Hyper-V (WSL) transport. */
  fun canUseVirtualSockets(): Boolean = false

  data object Default : IjentConnectionStrategy

  data class TcpEndpoint(val host: String, val port: Int)

  data class Tcp(val config: TcpEndpoint, val tlsData: MutualTlsCertificates? = null, val proxy: Proxy? = null) : IjentConnectionStrategy
}
