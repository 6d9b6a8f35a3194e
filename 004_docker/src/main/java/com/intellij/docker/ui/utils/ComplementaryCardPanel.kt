package com.intellij.docker.ui.utils

import java.awt.CardLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A panel that shows one of its cards (components) at a time. */
class ComplementaryCardPanel internal constructor() {
  private val layout = CardLayout()
  val panel: JPanel = JPanel(layout)
  private val names = HashMap<JComponent, String>()

  fun addCard(component: JComponent, show: Boolean) {
    // Adding the same component again reuses its name; new names run card0, card1, … in order of
    // first addition.
    val name = names.getOrPut(component) { "card${names.size}" }
    panel.add(component, name)
    if (show) show(component)
  }

  /** Shows the card; the other cards are hidden, so forms list only the shown one. */
  fun show(component: JComponent) {
    // A component never added is ignored and the shown card stays.
    val name = names[component] ?: return
    layout.show(panel, name)
    for ((c, _) in names) c.isVisible = c === component
  }
}

fun newCardPanel(): ComplementaryCardPanel = ComplementaryCardPanel()
