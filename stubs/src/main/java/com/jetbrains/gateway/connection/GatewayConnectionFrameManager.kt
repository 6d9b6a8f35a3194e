// Stand-in for the connector's window of open connections.
package com.jetbrains.gateway.connection

import com.jetbrains.gateway.api.GatewayConnectionHandle

class GatewayConnectionFrameManager {
  /**
   * Does nothing here; the connector opens a window for the connection.
   */
  fun create(handle: GatewayConnectionHandle) {}

  companion object {
    @JvmStatic fun getInstance(): GatewayConnectionFrameManager = GatewayConnectionFrameManager()
  }
}
