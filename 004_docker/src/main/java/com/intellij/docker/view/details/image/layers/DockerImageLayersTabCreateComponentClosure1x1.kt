/*
 * Builds the layers tab's content. It fetches the image history through the CLI, then on the EDT
 * fills the vertical splitter with the layers table and a "no layer selected" placeholder, and the
 * horizontal splitter with that splitter and an analysis prompt panel. Finally it loads layers
 * mapped from the history into the table and installs the table's selection listener.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.withBackground
import com.intellij.docker.ui.utils.withoutBorder
import com.intellij.openapi.application.EDT
import com.intellij.ui.components.JBPanelWithEmptyText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DockerImageLayersTabCreateComponentClosure1x1(
  private val cli: DockerCli,
  private val tab: DockerImageLayersTab,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Fetched before switching to the EDT, so the CLI call is not made on the UI thread.
    val history = cli.history(tab.runtime.id)

    withContext(Dispatchers.EDT) {
      tab.myVerticalSplitter.firstComponent = DockerImageLayersTab.createLayersTablePanel(tab.myLayersTable)
      tab.myVerticalSplitter.secondComponent = JBPanelWithEmptyText().apply {
        emptyText.text = DockerBundle.message("DockerImageLayersTab.status.layer.not.selected1")
      }.withoutBorder().withBackground(DockerImageLayersTab.getBackgroundColor())
      tab.myHorizontalSplitter.firstComponent = tab.myVerticalSplitter
      tab.myHorizontalSplitter.secondComponent = JBPanelWithEmptyText().apply {
        tab.configureAnalyzeStatusText(emptyText, tab.runtime)
      }.withoutBorder().withBackground(DockerImageLayersTab.getBackgroundColor())
      // These layers come from the history alone. The analysis block later replaces them with
      // analyzed layers.
      tab.myLayersTable.listTableModel.items = DockerImageLayersAnalyzer.mapToLayers(history)
      with(tab) { tab.myLayersTable.installSelectionListener() }
    }
  }
}
