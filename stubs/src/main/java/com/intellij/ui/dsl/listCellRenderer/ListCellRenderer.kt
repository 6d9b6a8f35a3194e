// Stand-in for the IDE platform's list cell renderer DSL: the text fragments of an item are joined into a label.
package com.intellij.ui.dsl.listCellRenderer

import java.awt.Color
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

class TextAttributes {
  var foreground: Color? = null
}

class LcrRow<T>(val value: T) {
  internal val fragments = ArrayList<String>()

  fun text(text: String, init: TextAttributes.() -> Unit = {}) {
    fragments += text
    TextAttributes().init()
  }

  fun icon(icon: javax.swing.Icon) {}
}

fun <T> listCellRenderer(nullValue: String = "", init: LcrRow<T>.() -> Unit): ListCellRenderer<T> = ListCellRenderer { _, value, _, _, _ ->
  JLabel(if (value == null) nullValue else LcrRow<T>(value).apply(init).fragments.joinToString("  ")) as Component
}
