package com.intellij.docker.ui.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.remoteServer.configuration.RemoteServer
import java.awt.BorderLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Asks which of [servers] to use for [command]; null when cancelled or there is none to choose. */
suspend fun showSelectDockerServerDialog(project: Project, servers: List<RemoteServer<DockerCloudConfiguration>>,
                                         title: String, command: String, okText: String): RemoteServer<DockerCloudConfiguration>? {
  if (servers.isEmpty()) return null
  return withContext(Dispatchers.EDT) {
    val names = servers.map { it.name }
    val combo = ComboBox(DefaultComboBoxModel(names.toTypedArray()))
    val dialog = object : DialogWrapper(project) {
      init {
        this.title = title
        setOKButtonText(okText)
        init()
      }

      override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
        add(JLabel(command), BorderLayout.NORTH)
        add(combo, BorderLayout.CENTER)
      }
    }
    if (dialog.showAndGet()) servers.getOrNull(names.indexOf(combo.selectedItem)) else null
  }
}
