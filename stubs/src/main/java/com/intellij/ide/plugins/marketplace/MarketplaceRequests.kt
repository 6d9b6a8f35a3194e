// Stand-in for the IDE platform's marketplace client: no network here, so it answers from the catalogue the host was given.
package com.intellij.ide.plugins.marketplace

import com.intellij.openapi.extensions.PluginId

object MarketplaceRequests {
  class PluginNode(val pluginId: PluginId, val name: String, val version: String)

  val catalogue: MutableMap<PluginId, PluginNode> = java.util.concurrent.ConcurrentHashMap()

  @JvmStatic
  fun loadLastCompatiblePluginDescriptors(ids: Set<PluginId>): List<PluginNode> = ids.mapNotNull { catalogue[it] }
}
