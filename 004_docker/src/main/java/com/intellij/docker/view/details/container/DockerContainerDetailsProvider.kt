/*
 * Builds the ordered list of detail tabs for a Docker application runtime: a log tab, a dashboard
 * tab and, for deployments that attach to the container, an attach tab.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntime.Companion.getDeferredRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime.Companion.getDeploymentTask
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.options.advanced.AdvancedSettings

class DockerContainerDetailsProvider(private val runtime: DockerApplicationRuntime) : DockerRuntimeDetailsProvider {
  override fun provideTabsForTabManager(tabManager: DockerTabManager): List<DockerDetailsTab<*>> {
    val result = mutableListOf<DockerDetailsTab<*>>()

    val deferredRuntime = runtime.getDeferredRuntime()
    // An advanced setting decides whether the log tab comes before or after the dashboard.
    val logIsFirstTab = AdvancedSettings.getBoolean("docker.container.log.is.first.tab")
    var currentPosition = 0

    // With a deferred runtime and log first, the log goes to position 1 and the dashboard to 2;
    // with neither, the dashboard takes 0 and the log 1.
    result.add(DockerContainerLogTab(tabManager, runtime, (if (deferredRuntime != null) 1 else 0) + (if (logIsFirstTab) 0 else 1)))
    if (logIsFirstTab) {
      currentPosition++
    }

    if (deferredRuntime != null) {
      currentPosition++
    }

    result.add(DockerContainerDashboardTab(tabManager, runtime, currentPosition))

    if (deferredRuntime != null) {
      val task = deferredRuntime.getDeploymentTask()
      // Without a deployment task or configuration, no attach tab is added.
      val configuration = task?.getConfiguration() as DockerDeploymentConfiguration?
      if (configuration != null && configuration.isAttachToContainerNeeded) {
        result.add(DockerAttachToContainerTab(tabManager, runtime, currentPosition + 1))
      }
    }
    return result
  }

  override val tabsHelpId: String
    get() = "Docker.interacting-with-containers"


}
