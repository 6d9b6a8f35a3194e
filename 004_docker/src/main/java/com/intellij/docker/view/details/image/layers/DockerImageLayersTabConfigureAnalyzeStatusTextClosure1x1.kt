/*
 * Runs an image's layer analysis as a suspending body under a background progress bound to the
 * tab's project, passing the status text, image runtime and tab to the nested closure that does
 * the work.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.ui.StatusText
import kotlinx.coroutines.CoroutineScope

// The analysis, under a background progress
internal class DockerImageLayersTabConfigureAnalyzeStatusTextClosure1x1(
  private val tab: DockerImageLayersTab,
  private val runtime: DockerImageRuntime,
  private val statusText: StatusText,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The progress title is the same for every image and lasts until the inner closure returns.
    withBackgroundProgress(tab.project, DockerBundle.message("DockerImageLayersTab.analyzing"),
                           action = DockerImageLayersTabConfigureAnalyzeStatusTextClosure1x1x1(statusText, runtime, tab))
  }
}
