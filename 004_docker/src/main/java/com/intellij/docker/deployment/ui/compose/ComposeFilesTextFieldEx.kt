package com.intellij.docker.deployment.ui.compose

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** The compose files of a compose run configuration, typed or browsed as one text: paths separated by ';'. */
class ComposeFilesTextFieldEx(project: Project) : TextFieldWithBrowseButton() {
  init {
    addBrowseFolderListener(project, FileChooserDescriptorFactory.multiFiles())
  }

  fun getConfigurationFiles(): List<String> = text.split(';').map { it.trim() }.filter { it.isNotEmpty() }

  fun setConfigurationFiles(files: List<String>) {
    text = files.joinToString("; ")
  }

  /** Called on every change of the list. */
  fun addChangeListener(listener: () -> Unit) {
    textField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = listener()
      override fun removeUpdate(e: DocumentEvent) = listener()
      override fun changedUpdate(e: DocumentEvent) = listener()
    })
  }
}
