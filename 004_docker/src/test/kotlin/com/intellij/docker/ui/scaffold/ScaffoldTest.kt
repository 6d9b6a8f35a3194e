/*
 * Builds a Scaffold with one list segment backed by a DefaultListModel and reads its component
 * tree back as text, with labels plain and buttons in brackets. Updating the model through
 * refreshIfNeeded must add and remove rendered rows. A row's action button must call its handler
 * with that row's item.
 */
package com.intellij.docker.ui.scaffold

import com.intellij.docker.ui.utils.refreshIfNeeded
import com.intellij.util.ui.EmptyIcon
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.DefaultListModel
import javax.swing.JLabel
import kotlin.test.Test
import kotlin.test.assertEquals

class ScaffoldTest {
  /**
   * Walks the tree depth first in child order, so the expected lists below follow the order of the
   * header and the rows.
   */
  private fun texts(c: Component): List<String> = when (c) {
    is JLabel -> listOf(c.text)
    is AbstractButton -> listOf("[${c.text}]")
    is Container -> c.components.flatMap { texts(it) }
    else -> emptyList()
  }

  /** A dashboard list (the labels of a network, E2): rows follow the model, links and row actions are buttons. */
  @Test
  fun `list segment rows follow their model`() {
    val model = DefaultListModel<Pair<String, String>>()
    var removed: String? = null
    val scaffold = Scaffold {
      segment(model) {
        textFragment { append("Labels") }
        setCellRenderer {
          append(it.first)
          append(" = ")
          // Giving a block makes this fragment a link, which the walk shows as a bracketed button
          // such as [1].
          append(it.second) { }
          action(EmptyIcon.ICON_16, "Remove") { removed = it.first }
        }
      }
    }
    assertEquals(listOf("Labels"), texts(scaffold.component))

    model.refreshIfNeeded(setOf("a" to "1", "b" to "2"))
    assertEquals(listOf("Labels", "a", " = ", "[1]", "[Remove]", "b", " = ", "[2]", "[Remove]"), texts(scaffold.component))

    model.refreshIfNeeded(setOf("b" to "2"))
    assertEquals(listOf("Labels", "b", " = ", "[2]", "[Remove]"), texts(scaffold.component))
    fun buttons(c: Component): List<AbstractButton> =
      if (c is AbstractButton) listOf(c) else (c as? Container)?.components?.flatMap { buttons(it) } ?: emptyList()
    // Only row b is left, so the first Remove button belongs to b.
    buttons(scaffold.component).first { it.text == "Remove" }.doClick()
    assertEquals("b", removed)
  }
}
