/*
 * Gives a volume's details a single tab, a dashboard of that volume, created for the given tab
 * manager.
 */
package com.intellij.docker.view.details.volume

import com.intellij.docker.runtimes.DockerVolumeRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager

/** The details of a volume. */
class DockerVolumeDetailsProvider(private val runtime: DockerVolumeRuntime) : DockerRuntimeDetailsProvider {
  /**
   * Each call creates a new tab; the list always has one element.
   */
  override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> =
    listOf(DockerVolumeDashboardTab(tabManager, runtime))
}
