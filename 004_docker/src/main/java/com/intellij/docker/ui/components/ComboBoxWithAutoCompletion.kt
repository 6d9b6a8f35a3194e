package com.intellij.docker.ui.components

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JTextField

/** A completion item of [ComboBoxWithAutoCompletion]: the text offered and its icon. */
data class LookupElement(val lookupString: String, val icon: Icon? = null)

/**
 * An editable combo box whose items are offered as completions of what is typed; [placeholder] is shown while the
 * field is empty. [text] is what stands in the field, typed or chosen.
 */
class ComboBoxWithAutoCompletion<E>(
  model: ComboBoxModel<E>,
  val project: Project?,
  val placeholder: String,
  private val lookupElement: (E) -> LookupElement = { LookupElement(it.toString()) },
) : ComboBox<E>(model) {
  init {
    // Editable so that a value not in the model can be typed.
    isEditable = true
    (editor.editorComponent as? JTextField)?.toolTipText = placeholder
  }

  // Typed text wins. An empty editor falls back to the selected item, and the result is null when
  // neither exists.
  val text: String?
    get() = editor.item?.toString()?.takeIf { it.isNotEmpty() } ?: selectedItem?.toString()
}
