// Stand-in for the host's ijent API: deploying an agent that listens on TCP, and how to reach it.
package com.intellij.platform.ijent.tcp

import com.intellij.platform.ijent.spi.IjentConnectionStrategy

class TcpIjentDeploymentAndConnectionSpec(val deployingInfo: TcpDeployInfo, val connectionInfo: IjentConnectionStrategy.TcpEndpoint) {
  data class TcpDeployInfo(val port: Int)
}
