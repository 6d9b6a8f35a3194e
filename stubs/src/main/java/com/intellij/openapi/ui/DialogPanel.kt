// Stand-in for the IDE platform's DialogPanel: a panel whose fields are bound to settings (apply, reset, isModified).
package com.intellij.openapi.ui

import javax.swing.BoxLayout
import javax.swing.JPanel

class DialogPanel : JPanel() {
  /** One binding per bound field: is the field's value other than the stored one, store it, load it. */
  class Binding(val isModified: () -> Boolean, val apply: () -> Unit, val reset: () -> Unit)

  val bindings = ArrayList<Binding>()

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  fun isModified(): Boolean = bindings.any { it.isModified() }
  fun apply() = bindings.forEach { it.apply() }
  fun reset() = bindings.forEach { it.reset() }
}
