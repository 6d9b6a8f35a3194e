/*
 * A detail tab whose body is a non-editable text area inside a scroll pane, filled by callers
 * through setEditorText, which replaces the whole text each time. The editor settings object is
 * created once, passed through the caller's customization and exposed as settings.
 */
package com.intellij.docker.view.details

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.lang.Language
import com.intellij.openapi.editor.EditorSettings
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

/** A detail tab showing read-only text (inspect output, process lists) in the given language's editor settings. */
class EditorTextFieldTab(tabManager: DockerTabManager,
                         runtime: DockerRuntime,
                         override val title: Supplier<String>,
                         val language: Language,
                         override val isClosable: Boolean,
                         private val customizeSettings: (EditorSettings) -> Unit) : DockerDetailsTab<DockerRuntime>(tabManager, runtime) {
  /**
   * Not editable, so the shown text can be selected but never changed by the user.
   */
  private val textArea = JTextArea().apply { isEditable = false }
  val settings: EditorSettings = EditorSettings().also(customizeSettings)

  /**
   * Every call wraps the same text area in a new scroll pane.
   */
  override fun createComponent(): JComponent = JScrollPane(textArea)

  fun setEditorText(text: String) {
    // Replaces the whole text; an empty string clears the tab.
    textArea.text = text
  }

  /**
   * Nothing to release, since the tab holds only Swing components.
   */
  override fun dispose() {}
}
