/*
 * Attaches the IDE to a running container's main process and shows that stream in one attach tab
 * per runtime. The action stays off while an attach tab exists whose pipe is still open, so only
 * one live attachment is possible. Performing it reuses or creates the tab, waits off the UI
 * thread for the attach pipe, hands the pipe to the tab and then selects it.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.utils.awaitOnIO
import com.intellij.docker.view.details.DockerBuildLogTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.container.DockerAttachToContainerTab
import com.intellij.docker.view.details.container.DockerContainerDashboardTab
import com.intellij.docker.view.details.container.DockerContainerLogTab
import com.intellij.openapi.actionSystem.AnActionEvent

class AttachToContainerAction : ContainerActionBase() {

  override fun isEnabled(runtime: DockerApplicationRuntime): Boolean {
    if (!runtime.isRunning) {
      return false
    }
    val manager = runtime.tabManager
    val tab = manager.findTab { it is DockerAttachToContainerTab } as DockerAttachToContainerTab?
    return tab == null || tab.isPipeClosed
  }

  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    val manager = runtime.tabManager
    val tab = createOrGetTab(manager, runtime)
    val content = tab.content
    // The tab is created and added before this await, so it is already in the manager if attaching
    // throws.
    val pipe = runtime.attach().awaitOnIO()
    tab.attachPipe(pipe)
    manager.selectContent(content)
  }

  companion object {

    private fun createOrGetTab(manager: DockerTabManager, runtime: DockerApplicationRuntime): DockerAttachToContainerTab {
      var tab = manager.findTab { it is DockerAttachToContainerTab } as DockerAttachToContainerTab?

      // The new tab goes after the log, build log and dashboard tabs that are present
      var index = 0

      val logTag = manager.findTab { it is DockerContainerLogTab }
      val buildLogTab = manager.findTab { it is DockerBuildLogTab }
      val dashboardTab = manager.findTab { it is DockerContainerDashboardTab }

      // Example: with a log tab and a dashboard tab but no build log tab, index is 2, so a newly
      // created attach tab lands third.
      if (logTag != null) ++index
      if (buildLogTab != null) ++index
      if (dashboardTab != null) ++index

      if (tab == null) {
        tab = DockerAttachToContainerTab(manager, runtime, index)
        manager.addTab(tab)
      }

      return tab
    }
  }
}
