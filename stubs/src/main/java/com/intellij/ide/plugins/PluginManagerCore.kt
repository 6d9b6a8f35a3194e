// Stand-in for the IDE platform's PluginManagerCore (the plug-in manager): the installed plug-ins are those the host registered.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

object PluginManagerCore {
  /** An installed plug-in: its id, version and whether it is enabled. */
  class InstalledPlugin(val pluginId: PluginId, val version: String, var isEnabled: Boolean = true)

  /** Filled by the host (and by whoever installs a plug-in through the advertiser). */
  val installed: MutableMap<PluginId, InstalledPlugin> = java.util.concurrent.ConcurrentHashMap()

  @JvmStatic fun isRunningFromSources(): Boolean = false
  @JvmStatic fun isPluginInstalled(id: PluginId): Boolean = id in installed
  @JvmStatic fun isDisabled(id: PluginId): Boolean = installed[id]?.isEnabled == false
  @JvmStatic fun findPlugin(id: PluginId): InstalledPlugin? = installed[id]
}
