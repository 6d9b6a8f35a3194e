package com.intellij.docker.ui.utils

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.builder.Cell
import java.io.File
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Lets the field browse for an executable; [fileNames] are the names the chooser looks for. */
fun Cell<TextFieldWithBrowseButton>.withFileDescriptor(project: Project?, title: String, vararg fileNames: String): Cell<TextFieldWithBrowseButton> =
  applyToComponent {
    addBrowseFolderListener(project, FileChooserDescriptorFactory.createSingleFileDescriptor().withTitle(title))
  }

/** A path typed into the field must name an executable file; a blank field is left to auto-detection. */
fun Cell<TextFieldWithBrowseButton>.withValidator(): Cell<TextFieldWithBrowseButton> = validationOnInput {
  val path = it.text.trim()
  // A blank field and a bare name without / or \ pass; only a path with separators must be
  // executable.
  if (path.isEmpty() || File(path).canExecute() || path.none { c -> c == '/' || c == '\\' }) null
  else ValidationInfo(DockerBundle.message("settings.executable.not.found", path), it)
}

/** Calls [listener] with the new text on every edit. */
fun TextFieldWithBrowseButton.onTextChanged(listener: (String) -> Unit) {
  textField.document.addDocumentListener(object : DocumentListener {
    // Passes the field's whole current text, not the changed part.
    override fun insertUpdate(e: DocumentEvent) = listener(text)
    override fun removeUpdate(e: DocumentEvent) = listener(text)
    override fun changedUpdate(e: DocumentEvent) = listener(text)
  })
}

/** Shows the outcome of a version check after the path: the version, or why the tool could not be run. */
fun updateExecutableVersion(field: TextFieldWithBrowseButton, versionResult: Result<String>) {
  // Success shows the trimmed version output; failure its message, or the exception itself when it
  // has none.
  val text = versionResult.fold({ it.trim() }, { it.message ?: it.toString() })
  (field.textField as? JBTextFieldWithHint)?.let {
    // Only a field that can show a hint gets one; the tooltip below is set for every field.
    it.hint = text
    it.repaint()
  }
  field.textField.toolTipText = text
}
