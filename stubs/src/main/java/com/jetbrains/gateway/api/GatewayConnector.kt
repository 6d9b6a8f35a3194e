// Stand-in for the connector's extension API: a connector offers a view (its wizard) on the welcome screen, its recent
// connections and a documentation link. The console host opens a connector's view with its `connector` command.
package com.jetbrains.gateway.api

import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import javax.swing.Icon
import javax.swing.JComponent

interface GatewayConnector {
  val isAvailable: Boolean
  val icon: Icon
  val title: String
  val actionText: String
  val description: String
  val connectorId: String
  fun createView(lifetime: Lifetime): GatewayConnectorView
  fun getRecentConnections(setContentCallback: (Component) -> Unit): GatewayRecentConnections?
  fun getDocumentationAction(): GatewayConnectorDocumentation?
}

interface GatewayConnectorView {
  val component: JComponent
}

/** The connector's tab of recent connections on the welcome screen. */
interface GatewayRecentConnections

/** The documentation entry of a connector: shown when [isAvailable], [action] opens it. */
class GatewayConnectorDocumentation(val isAvailable: Boolean, val action: () -> Unit)

/** The welcome screen: it can be reset to its first page, and remembers the connector last shown. */
class GatewayUI {
  var lastConnectorId: String? = null

  /** How often the welcome screen went back to its first page (leaving any connector's wizard). */
  @Volatile var resets: Int = 0
    private set

  fun reset() {
    resets++
  }

  companion object {
    private val instance = GatewayUI()
    @JvmStatic fun getInstance(): GatewayUI = instance
  }
}
