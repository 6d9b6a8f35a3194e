// Stand-in for the connector's handle of an open connection to a remote backend.
package com.jetbrains.gateway.api

import com.jetbrains.gateway.thinClientLink.ThinClientHandle

abstract class GatewayConnectionHandle(val clientHandle: ThinClientHandle) {
  abstract fun getTitle(): String
  open fun hideToTrayOnStart(): Boolean = false
}
