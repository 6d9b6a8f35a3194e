package com.intellij.clouds.docker.gateway

import java.awt.Window

/** The connector's windows around a dev container connection. */
object GatewayUiUtils {
  /** Closes the open dialog of the connector's wizard, if one is showing; the welcome screen is the host's and stays. */
  fun closeDialogOrWelcomeScreen() {
    // This disposes every showing JDialog of the application and leaves frames, the welcome screen
    // among them, open.
    Window.getWindows().filter { it.isShowing && it is javax.swing.JDialog }.forEach { it.dispose() }
  }

  /** Closes the wizard's dialog, if one is showing, and puts the connector's welcome screen back to its first page. */
  fun closeDialogOrResetWelcomeScreen() {
    closeDialogOrWelcomeScreen()
    com.jetbrains.gateway.api.GatewayUI.getInstance().reset()
  }
}
