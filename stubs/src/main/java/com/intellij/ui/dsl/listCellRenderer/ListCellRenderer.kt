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

class LcrRow<T>(val value: T, val list: JList<out T>, val index: Int) {
  val font: java.awt.Font get() = list.font
  val greyForeground: Color = Color.GRAY

  internal val fragments = ArrayList<String>()

  fun text(text: String, init: TextAttributes.() -> Unit = {}) {
    fragments += text
    // The attributes are dropped, so a foreground set here never shows.
    TextAttributes().init()
  }

  fun icon(icon: javax.swing.Icon) {}
}

fun <T> listCellRenderer(nullValue: String = "", init: LcrRow<T>.() -> Unit): ListCellRenderer<T> = ListCellRenderer { list, value, index, _, _ ->
  JLabel(if (value == null) nullValue else LcrRow<T>(value, list, index).apply(init).fragments.joinToString("  ")) as Component
}
