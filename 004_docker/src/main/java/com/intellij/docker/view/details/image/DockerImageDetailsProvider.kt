package com.intellij.docker.view.details.image

import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager

/**
 * The details of an image. Its dashboard tab and the layers tab are still out of the build (the dashboard's push
 * action needs the registry push dialog), so the details show the header only.
 */
class DockerImageDetailsProvider(private val runtime: DockerImageRuntime) : DockerRuntimeDetailsProvider {
  override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> = emptyList()
}
