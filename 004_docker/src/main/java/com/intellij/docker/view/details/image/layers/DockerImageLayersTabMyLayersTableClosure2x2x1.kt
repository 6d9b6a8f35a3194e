/*
 * A Swing action bound to a layers table that copies the selected layer's command to the
 * clipboard.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer.Layer
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.ui.table.TableView
import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent
import javax.swing.AbstractAction

// Copy on the layers table: the selected layer's command
internal class DockerImageLayersTabMyLayersTableClosure2x2x1(private val table: TableView<Layer>) : AbstractAction() {
  override fun actionPerformed(e: ActionEvent?) {
    // With no row selected nothing happens and the clipboard keeps its content.
    val layer = table.selectedObject ?: return
    CopyPasteManager.getInstance().setContents(StringSelection(layer.command))
  }
}
