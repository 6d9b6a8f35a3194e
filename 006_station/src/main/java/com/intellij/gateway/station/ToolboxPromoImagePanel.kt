/*
 * Reserves a transparent 360 by 160 area holding an icon-only label, and empties the panel when
 * the lifetime terminates.
 */
package com.intellij.gateway.station

import com.intellij.util.ui.EmptyIcon
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel

/** The promo's picture (a blank placeholder here), dropped when [lifetime] ends. */
class ToolboxPromoImagePanel(lifetime: Lifetime) : JPanel(BorderLayout()) {
  init {
    isOpaque = false
    // EmptyIcon gives the label a fixed size without drawing anything.
    add(JLabel(EmptyIcon.create(IMAGE_WIDTH, IMAGE_HEIGHT)), BorderLayout.CENTER)
    lifetime.onTermination { removeAll() }
  }

  companion object {
    private const val IMAGE_WIDTH = 360
    private const val IMAGE_HEIGHT = 160
  }
}
