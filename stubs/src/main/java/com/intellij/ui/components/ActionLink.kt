// Stand-in for the IDE platform's action link: a borderless button that runs its action when clicked.
package com.intellij.ui.components

import java.awt.event.ActionEvent
import javax.swing.JButton

open class ActionLink(text: String = "", action: ((ActionEvent) -> Unit)? = null) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    if (action != null) addActionListener { action(it) }
  }

  /**
   * This sets no icon, though the platform adds an external-link arrow.
   */
  fun setExternalLinkIcon() {}
}
