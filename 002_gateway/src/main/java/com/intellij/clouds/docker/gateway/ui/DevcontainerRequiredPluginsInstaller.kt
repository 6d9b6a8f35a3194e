/*
 * On project startup, checks a Dev Container project's config for required plugin IDs and uses
 * notifications to offer installing missing plugins or updating outdated ones. execute works in a
 * fixed order: find and read the config off the UI thread, split the IDs into missing and present,
 * look up marketplace info once under a timeout, then raise at most one notification of each kind.
 * Both notifications share that marketplace info to show display names, falling back to raw IDs.
 * Each notification's action installs and enables the listed plugins, then expires the
 * notification.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.ijent.DockerDevcontainerEelDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.PluginsAdvertiser
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads the plugins required by a Dev Container project and notifies about
 * the ones that are missing or outdated.
 */
internal class DevcontainerRequiredPluginsInstaller : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Headless and unit-test runs are skipped, so no notification or marketplace lookup happens
    // there.
    if (application.isHeadlessEnvironment || application.isUnitTestMode) return
    // Only projects opened through a Docker Dev Container eel descriptor are checked.
    if (project.getEelDescriptor() !is DockerDevcontainerEelDescriptor) return

    val log = Logger.getInstance(DevcontainerRequiredPluginsInstaller::class.java)
    val basePath = project.basePath ?: return
    // Finding and reading the file run on Dispatchers.IO. A missing base path or config file ends
    // the check without a message.
    val configFile = withContext(Dispatchers.IO) {
      findDevcontainerFile(Path.of(basePath))
    } ?: return
    val requiredPluginIds = withContext(Dispatchers.IO) {
      try {
        extractRequiredPluginIds(Files.readString(configFile, Charsets.UTF_8))
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        log.info("Failed to read $configFile", e)
        emptySet()
      }
    }
    if (requiredPluginIds.isEmpty()) return

    log.info("Devcontainer required plugins from $configFile: $requiredPluginIds")

    // A plugin counts as present only if it is installed and not disabled. A disabled plugin
    // therefore lands in the missing set and is offered for install and enable.
    val missing = computeMissingPlugins(requiredPluginIds) { id ->
      PluginManagerCore.isPluginInstalled(id) && !PluginManagerCore.isDisabled(id)
    }

    // Info is fetched for all required IDs, not only the missing ones, because the outdated check
    // below needs marketplace versions of installed plugins too.
    val marketplaceInfo = resolveMarketplaceInfo(requiredPluginIds)

    if (missing.isNotEmpty()) {
      log.info("Devcontainer missing plugins: ${missing.map { it.idString }}")
      notifyMissingPlugins(project, missing, marketplaceInfo)
    }

    // Only IDs that are installed and enabled are compared, so no plugin appears in both
    // notifications.
    val outdated = computeOutdatedPlugins(
      requiredIds = requiredPluginIds - missing,
      localVersion = { PluginManagerCore.findPlugin(it)?.version },
      marketplaceVersion = { marketplaceInfo[it]?.version },
    )

    if (outdated.isNotEmpty()) {
      log.info("Devcontainer outdated plugins: ${outdated.map { it.idString }}")
      notifyOutdatedPlugins(project, outdated, marketplaceInfo)
    }
  }

  private suspend fun resolveMarketplaceInfo(pluginIds: Set<PluginId>): Map<PluginId, MarketplacePluginInfo> {
    val log = Logger.getInstance(DevcontainerRequiredPluginsInstaller::class.java)
    // If the lookup exceeds MARKETPLACE_LOOKUP_TIMEOUT, an empty map is returned. Names then fall
    // back to IDs, and every marketplace version reads as null.
    return withTimeoutOrNull(
      MARKETPLACE_LOOKUP_TIMEOUT,
      DevcontainerRequiredPluginsInstallerResolveMarketplaceInfoLookupClosure(pluginIds, log)
    ) ?: run {
      log.info("Marketplace lookup timed out while resolving devcontainer plugin info for $pluginIds")
      emptyMap()
    }
  }

  private fun notifyMissingPlugins(
    project: Project,
    missing: Set<PluginId>,
    marketplaceInfo: Map<PluginId, MarketplacePluginInfo>,
  ) {
    // Example: for IDs a and b, where only a has marketplace info with the name "A", the text
    // lists "A, b".
    val displayNames = missing.joinToString { id -> marketplaceInfo[id]?.name ?: id.idString }
    val notification = NotificationGroupManager.getInstance()
      .getNotificationGroup("Devcontainers")
      .createNotification(
        DockerGatewayBundle.message("devcontainer.required.plugins.notification.title"),
        DockerGatewayBundle.message("devcontainer.required.plugins.notification.content", missing.size, displayNames),
        NotificationType.INFORMATION
      )

    notification.addAction(NotificationAction.create(
      DockerGatewayBundle.message("devcontainer.required.plugins.action.install")
    ) { _, n ->
      PluginsAdvertiser.installAndEnable(project, missing, true, true) {
        // The notification is expired from the install callback, not when the action is clicked.
        n.expire()
      }
    })

    notification.notify(project)
  }

  /**
   * Works the same way as notifyMissingPlugins but uses update wording. The update action reuses
   * installAndEnable for the outdated IDs.
   */
  private fun notifyOutdatedPlugins(
    project: Project,
    outdated: Set<PluginId>,
    marketplaceInfo: Map<PluginId, MarketplacePluginInfo>,
  ) {
    val displayNames = outdated.joinToString { id -> marketplaceInfo[id]?.name ?: id.idString }
    val notification = NotificationGroupManager.getInstance()
      .getNotificationGroup("Devcontainers")
      .createNotification(
        DockerGatewayBundle.message("devcontainer.required.plugins.outdated.title"),
        DockerGatewayBundle.message("devcontainer.required.plugins.outdated.content", outdated.size, displayNames),
        NotificationType.INFORMATION
      )

    notification.addAction(NotificationAction.create(
      DockerGatewayBundle.message("devcontainer.required.plugins.action.update")
    ) { _, n ->
      PluginsAdvertiser.installAndEnable(project, outdated, true, true) {
        n.expire()
      }
    })

    notification.notify(project)
  }
}
