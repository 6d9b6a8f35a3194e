// Stand-in for the IDE platform's plug-in advertiser: "installs" by taking the catalogue's version into the installed list.
package com.intellij.openapi.updateSettings.impl.pluginsAdvertisement

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

object PluginsAdvertiser {
  /**
   * No dialog is shown: showDialog and selectAllInDialog are ignored.
   */
  @JvmStatic
  fun installAndEnable(project: Project?, pluginIds: Set<PluginId>, showDialog: Boolean, selectAllInDialog: Boolean, onSuccess: Runnable) {
    for (id in pluginIds) {
      val node = MarketplaceRequests.catalogue[id] ?: continue
      PluginManagerCore.installed[id] = PluginManagerCore.InstalledPlugin(id, node.version)
      println("[plugins] installed ${id.idString} ${node.version}")
    }
    onSuccess.run()
  }
}
