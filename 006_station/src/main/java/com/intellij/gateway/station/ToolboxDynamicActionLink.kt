/*
 * Keeps the link's text and click target in step with ToolboxStatusService.isToolboxInstalled. The
 * text is set once from the current value, then refreshed on the Swing thread each time the flow
 * emits. A click reads the value again at that moment, so it never relies on the last text shown.
 */
package com.intellij.gateway.station

import com.intellij.ide.BrowserUtil
import com.intellij.station.core.StationBundle
import com.intellij.station.core.toolbox.ToolboxDiscovery
import com.intellij.station.core.toolbox.ToolboxStatusService
import com.intellij.ui.components.ActionLink
import com.jetbrains.gateway.GatewayBundle
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A link that opens the Toolbox app when it is installed and leads to its download page otherwise, following its status. */
class ToolboxDynamicActionLink(private val coroutineScope: CoroutineScope) : ActionLink() {
  private val status = ToolboxStatusService.getInstance()

  init {
    update(status.isToolboxInstalled.value)
    addActionListener {
      // Opening is launched in the status service's scope, not in the scope passed to this link.
      if (status.isToolboxInstalled.value) status.coroutineScope.launch { ToolboxDiscovery.openToolboxSafe() }
      else BrowserUtil.browse(GatewayBundle.message("toolbox.promo.download.link"))
    }
    // Emissions may arrive off the event thread, so text changes are posted through invokeLater;
    // collecting stops when coroutineScope is cancelled.
    coroutineScope.launch { status.isToolboxInstalled.collect { installed -> SwingUtilities.invokeLater { update(installed) } } }
  }

  private fun update(installed: Boolean) {
    text = if (installed) StationBundle.message("action.InstallOrUpdateToolboxActionWrapper.open.text")
    else StationBundle.message("action.InstallOrUpdateToolboxActionWrapper.install.text")
  }
}
