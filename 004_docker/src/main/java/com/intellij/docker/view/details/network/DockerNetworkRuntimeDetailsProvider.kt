/*
 * Gives a network's details a single tab, a dashboard of that network, created for the given tab
 * manager.
 */
package com.intellij.docker.view.details.network

import com.intellij.docker.runtimes.DockerNetworkRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager

/** The details of a network. */
class DockerNetworkRuntimeDetailsProvider(private val runtime: DockerNetworkRuntime) : DockerRuntimeDetailsProvider {
  /**
   * Each call creates a new tab; the list always has exactly one element.
   */
  override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> =
    listOf(DockerNetworkDashboardTab(tabManager, runtime))
}
