package com.intellij.clouds.docker.gateway

import com.jetbrains.gateway.api.GatewayConnectorDocumentation

/** Help for dev containers: no documentation is bundled with the plug-in, so the connector offers none. */
object DevcontainersHelp {
  /**
   * The action block is empty, so nothing opens even if it is invoked.
   */
  fun gatewayDocumentationAction(): GatewayConnectorDocumentation = GatewayConnectorDocumentation(false) {}
}
