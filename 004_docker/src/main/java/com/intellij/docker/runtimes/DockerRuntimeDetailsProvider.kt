/*
 * Supplies the detail tabs shown for a runtime, with an optional help id; NO_DETAILS is the shared
 * provider that supplies no tabs.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
fun interface DockerRuntimeDetailsProvider {

  val tabsHelpId: String?
    get() = null

  fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>>

  companion object {

    val NO_DETAILS: DockerRuntimeDetailsProvider = DockerRuntimeDetailsProvider { emptyList() }
  }
}
