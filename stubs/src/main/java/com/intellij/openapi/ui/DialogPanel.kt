// Stand-in for the IDE platform's DialogPanel: a Swing panel that remembers its bindings to settings, so that
// reset, apply and isModified move values between the components and the settings.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel
import javax.swing.border.Border

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  /** One binding: reads the setting into the component, writes it back, and tells whether they differ. */
  class Binding(val reset: () -> Unit, val apply: () -> Unit, val isModified: () -> Boolean)

  val bindings: MutableList<Binding> = ArrayList()
  val validators: MutableList<() -> ValidationInfo?> = ArrayList()

  fun reset() = bindings.forEach { it.reset() }
  fun apply() = bindings.forEach { it.apply() }
  fun isModified(): Boolean = bindings.any { it.isModified() }
  fun validateAll(): List<ValidationInfo> = validators.mapNotNull { it() }

  fun withBorder(border: Border): DialogPanel = also { this.border = border }
}
