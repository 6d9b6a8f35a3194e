/*
 * Runs the layer analysis for an image as a suspendable block. It first shows an "analyzing"
 * status, then asks the agent-side analyzer for the layers, passing a predicate that calls
 * non-binary file types text. Next it switches to the EDT, marks the tab as analyzed, clears its
 * cache and loads the new layers into the table. If any step throws, it logs the exception and
 * hands the status text back to the tab's configureAnalyzeStatusText.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileTypes.ex.FileTypeManagerEx
import com.intellij.util.ui.StatusText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DockerImageLayersTabConfigureAnalyzeStatusTextClosure1x1x1(
  private val statusText: StatusText,
  private val runtime: DockerImageRuntime,
  private val tab: DockerImageLayersTab,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      statusText.text = DockerBundle.message("DockerImageLayersTab.analyzing")

      val fileTypeManager = FileTypeManagerEx.getInstanceEx()
      val analyzer = DockerImageLayersAnalyzer(runtime.context.agent, runtime.agentApplication)
      // files whose type is not binary are treated as text
      val newLayers = analyzer.analyze { fileName: String -> !fileTypeManager.getFileTypeByFileName(fileName).isBinary }
      withContext(Dispatchers.EDT) {
        tab.myAnalyzingWasPerformed = true
        tab.myDetailsComponentsCache.clear()
        tab.myLayersTable.listTableModel.items = newLayers
        // Empty sort keys drop any sorting the user applied, so the rows appear in the analyzer's
        // order.
        tab.myLayersTable.rowSorter.sortKeys = emptyList()
        // Selects the first layer. If the result is empty, subList(0, 1) throws, and the catch
        // below handles that like any other failure.
        tab.myLayersTable.setSelection(newLayers.subList(0, 1))
      }
    }
    catch (e: Exception) {
      logger.info(e)
      tab.configureAnalyzeStatusText(statusText, runtime)
    }
  }
}
