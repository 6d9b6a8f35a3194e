/*
 * Plugin name and version from the marketplace; either may be null.
 */
package com.intellij.clouds.docker.gateway.ui

data class MarketplacePluginInfo(
  val name: String?,
  val version: String?,
)
