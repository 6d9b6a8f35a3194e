package com.intellij.docker.ui.components

import com.intellij.ui.components.JBTextField

/** A text field of values separated by commas (compose profiles, for example); blanks around them are dropped. */
class CommaSeparatedField<T>(emptyText: String, private val parser: (String) -> T) : JBTextField() {
  init {
    this.emptyText.setText(emptyText)
  }

  /**
   * Example: " a, ,b " yields parser("a") and parser("b"). Setting that list writes "a, b" back.
   */
  var value: List<T>
    get() = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map(parser)
    set(values) {
      text = values.joinToString(", ")
    }
}
