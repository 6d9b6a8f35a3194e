/*
 * Finds a project's devcontainer.json and works out which plug-ins listed there are missing, or
 * older than the marketplace's. The checks take the installed-state and version lookups as
 * functions, so they work only from the ids passed in.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.openapi.extensions.PluginId
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

internal val MARKETPLACE_LOOKUP_TIMEOUT = 10.seconds

/** The project's devcontainer.json: `.devcontainer/devcontainer.json`, `.devcontainer.json`, or the first `.devcontainer/<name>/devcontainer.json`. */
internal fun findDevcontainerFile(projectDir: Path): Path? {
  val folder = projectDir.resolve(".devcontainer")
  // The two fixed locations win. Subfolders are searched only when neither exists, and they are
  // checked in sorted path order.
  return listOf(folder.resolve("devcontainer.json"), projectDir.resolve(".devcontainer.json")).firstOrNull { Files.isRegularFile(it) }
         ?: if (!Files.isDirectory(folder)) null
         else Files.list(folder).use { s -> s.sorted().map { it.resolve("devcontainer.json") }.filter { Files.isRegularFile(it) }.findFirst().orElse(null) }
}

/** Plug-in ids listed under `customizations.jetbrains.plugins`. */
internal fun extractRequiredPluginIds(devcontainerJson: String): Set<PluginId> =
  DevcontainerJsonModel.fromString(devcontainerJson).customizations?.path("jetbrains")?.path("plugins")
    ?.mapNotNull { it.asText().trim().ifEmpty { null } }?.map { PluginId.getId(it) }?.toSet() ?: emptySet()

internal fun computeMissingPlugins(requiredIds: Set<PluginId>, isInstalledAndEnabled: (PluginId) -> Boolean): Set<PluginId> =
  requiredIds.filterNot(isInstalledAndEnabled).toSet()

/** Installed plug-ins whose marketplace version is newer than the local one; unknown versions never count. */
internal fun computeOutdatedPlugins(
  requiredIds: Set<PluginId>,
  localVersion: (PluginId) -> String?,
  marketplaceVersion: (PluginId) -> String?,
): Set<PluginId> = requiredIds.filter { id ->
  val local = localVersion(id) ?: return@filter false
  val remote = marketplaceVersion(id) ?: return@filter false
  // Only a strictly newer marketplace version counts, so equal versions are never reported.
  compareVersions(remote, local) > 0
}.toSet()

private fun compareVersions(a: String, b: String): Int {
  // Parts are split on dots and dashes, and any non-numeric part counts as 0, e.g. '1.2-beta'
  // becomes [1, 2, 0].
  val x = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
  val y = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
  // The shorter list is padded with zeros, so '1.2' equals '1.2.0'. For '1.10' against '1.9', 10
  // is compared with 9, giving a positive result.
  for (i in 0 until maxOf(x.size, y.size)) {
    val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
    if (c != 0) return c
  }
  return 0
}
