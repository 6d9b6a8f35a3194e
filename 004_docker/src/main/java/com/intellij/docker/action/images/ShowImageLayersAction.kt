package com.intellij.docker.action.images

import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.view.details.image.layers.DockerImageLayersTab
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens the image's layers tab in its details, or brings the open one to the front. */
class ShowImageLayersAction : ImageActionBase() {
  /**
   * Tab changes run on the UI thread.
   */
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime) = withContext(Dispatchers.EDT) {
    val tabManager = runtime.tabManager
    // An open layers tab is reused, so repeated clicks don't open duplicates.
    val tab = tabManager.findTab { it is DockerImageLayersTab } ?: DockerImageLayersTab(tabManager, runtime).also { tabManager.addTab(it) }
    tabManager.selectContent(tab.content)
  }
}
