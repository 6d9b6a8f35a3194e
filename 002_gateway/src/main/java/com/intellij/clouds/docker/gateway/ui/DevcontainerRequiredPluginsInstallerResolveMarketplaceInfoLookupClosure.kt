/*
 * Fetches marketplace name and version for a set of plugin ids as a suspend function value; the
 * blocking request runs interruptibly on the IO dispatcher, and the scope argument is unused.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.CancellationException

internal class DevcontainerRequiredPluginsInstallerResolveMarketplaceInfoLookupClosure(
  private val pluginIds: Set<PluginId>,
  private val log: Logger,
) : suspend (CoroutineScope) -> Map<PluginId, MarketplacePluginInfo> {
  override suspend fun invoke(scope: CoroutineScope): Map<PluginId, MarketplacePluginInfo> = runInterruptible(Dispatchers.IO) {
    try {
      // If descriptors repeat a plugin id, the last one's info wins.
      MarketplaceRequests.loadLastCompatiblePluginDescriptors(pluginIds).associate {
        it.pluginId to MarketplacePluginInfo(name = it.name, version = it.version)
      }
    }
    catch (e: Exception) {
      // Cancellation and interruption must propagate to stop the coroutine; only other failures
      // are logged and yield an empty map.
      if (e is CancellationException || e is InterruptedException) throw e
      log.info("Failed to resolve devcontainer plugin info from marketplace: $pluginIds", e)
      emptyMap()
    }
  }
}
