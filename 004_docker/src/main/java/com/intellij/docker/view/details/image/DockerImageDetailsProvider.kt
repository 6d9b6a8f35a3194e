package com.intellij.docker.view.details.image

import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager

/** The details of an image: its dashboard (tags, containers using it); the header opens the labels and layers tabs. */
class DockerImageDetailsProvider(private val runtime: DockerImageRuntime) : DockerRuntimeDetailsProvider {
  /**
   * Creates only the dashboard, as a new tab on every call, bound to this image.
   */
  override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> =
    listOf(DockerImageDashboardTab(tabManager, runtime))
}
