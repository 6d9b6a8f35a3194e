package com.intellij.docker.ui.scaffold

import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/** Draws one row of a list segment: the text of the element, then its action buttons (icon, hint, handler). */
class ScaffoldCellRenderer<T> : Scaffold.SimpleSegment.TextFragment() {
  private val myActions = mutableListOf<Triple<Icon, String, () -> Unit>>()

  fun action(icon: Icon, hint: String, handler: () -> Unit) {
    myActions += Triple(icon, hint, handler)
  }

  override fun render(): JComponent {
    val row = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
    // The text line comes first, then one button per action, in the order the actions were added.
    row.add(super.render())
    for ((icon, hint, handler) in myActions) {
      row.add(JButton(hint, icon).apply {
        toolTipText = hint
        addActionListener { handler() }
      })
    }
    return row
  }
}
