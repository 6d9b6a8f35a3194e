package com.intellij.docker.ui.components

import com.intellij.ui.components.JBTextField
import java.awt.Graphics

/** A text field that can show a hint (such as a detected version) after its text. */
open class JBTextFieldWithHint(columns: Int = 0) : JBTextField(columns) {
  var hint: String? = null

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    // Runs after super so the hint is drawn over the field's own painting.
    doPaintComponent(g)
  }

  /** Paints what subclasses add over the field. */
  protected open fun doPaintComponent(g: Graphics) {
    val text = hint ?: return
    val metrics = g.fontMetrics
    // The hint is right-aligned inside the right inset, with its baseline at (height + ascent -
    // descent) / 2. Example: height 30, ascent 12, descent 4 gives y 19.
    g.drawString(text, width - insets.right - metrics.stringWidth(text), (height + metrics.ascent - metrics.descent) / 2)
  }
}
