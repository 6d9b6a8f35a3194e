package com.intellij.clouds.docker.gateway.statistics

import com.intellij.openapi.diagnostic.logger

/** Usage statistics of connections to dev containers: through SSH or not, the first one or not, and the failure class. */
object GatewayDevcontainersUsagesCollector {
  fun onConnection(viaSsh: Boolean, isFirst: Boolean, failure: Class<*>?) {
    // Only the failure's simple class name is logged, never its message, and null prints as null.
    logger<GatewayDevcontainersUsagesCollector>().info("devcontainer connection (ssh: $viaSsh, first: $isFirst, failure: ${failure?.simpleName})")
  }
}
