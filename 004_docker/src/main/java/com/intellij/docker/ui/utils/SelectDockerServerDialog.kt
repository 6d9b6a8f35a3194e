/*
 * Shows a modal dialog with a combo box over the given connections and returns the one selected
 * when OK is pressed.
 */
package com.intellij.docker.ui.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

/** Asks which of the given Docker connections to use; null when cancelled or when there is none to choose. */
fun showSelectDockerServerDialog(
  project: Project,
  servers: List<RemoteServer<DockerCloudConfiguration>>,
  title: String,
  label: String,
  okText: String,
): RemoteServer<DockerCloudConfiguration>? {
  // With an empty list there is nothing to select, so OK then yields null.
  val model = CollectionComboBoxModel(servers)
  val dialog = object : DialogWrapper(project) {
    init {
      this.title = title
      setOKButtonText(okText)
      // DialogWrapper needs init() before showing; it builds the center panel below.
      init()
    }

    override fun createCenterPanel(): JComponent = panel {
      row(label) { comboBox(model).align(Align.FILL) }
    }
  }
  // showAndGet blocks until the dialog closes and is true only for OK, so cancelling returns null.
  return if (dialog.showAndGet()) model.selected else null
}
