package com.intellij.docker.ui.utils

import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JComponent

object DockerConfigurablesUtil {
  /** Paints the icon at the right end of the component, centered vertically. */
  fun paintHintIcon(g: Graphics, component: JComponent, icon: Icon) {
    // The right inset keeps the icon inside the border: width 200, inset 5 and a 16-pixel icon
    // give x = 179.
    val x = component.width - component.insets.right - icon.iconWidth
    val y = (component.height - icon.iconHeight) / 2
    icon.paintIcon(component, g, x, y)
  }
}
