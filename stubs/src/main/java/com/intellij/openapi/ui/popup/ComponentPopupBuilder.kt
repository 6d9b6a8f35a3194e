// Stand-in for the IDE platform's component popups: showing one prints its content on the console (tab titles in
// brackets, tables as a header line and a line per row, labels) and keeps it among the shown popups until closed.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import host.ConsoleIO
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTabbedPane
import javax.swing.JTable

/**
 * The focus, movability and minimum size setters are ignored in this stub and return the builder
 * unchanged; the platform builder applies them to the popup.
 */
class ComponentPopupBuilder internal constructor(private val factory: JBPopupFactory, private val content: JComponent) {
  fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder = this
  fun setFocusable(focusable: Boolean): ComponentPopupBuilder = this
  fun setMovable(movable: Boolean): ComponentPopupBuilder = this
  fun setMinSize(minSize: Dimension?): ComponentPopupBuilder = this
  fun createPopup(): JBPopup = ComponentPopup(factory, content)
}

private class ComponentPopup(private val factory: JBPopupFactory, override val content: JComponent) : JBPopup {
  override var isVisible = false
    private set
  override val isDisposed: Boolean get() = Disposer.isDisposed(this)
  override val size: Dimension get() = content.preferredSize
  override fun setRequestFocus(requestFocus: Boolean) {}

  /**
   * The point is ignored and the content is printed rather than placed on screen.
   */
  override fun show(point: RelativePoint) {
    isVisible = true
    factory.shownPopups += this
    ConsoleIO.out.println("[popup]")
    texts(content).forEach { ConsoleIO.out.println("  $it") }
  }

  override fun cancel() = Disposer.dispose(this)

  override fun dispose() {
    isVisible = false
    factory.shownPopups -= this
  }

  private fun texts(c: Component): List<String> = when (c) {
    is JTabbedPane -> (0 until c.tabCount).flatMap { listOf("[${c.getTitleAt(it)}]") + texts(c.getComponentAt(it)) }
    is JTable -> listOf((0 until c.columnCount).joinToString("  ") { c.getColumnName(it) }) +
                 (0 until c.rowCount).map { row -> (0 until c.columnCount).joinToString("  ") { "${c.getValueAt(row, it)}" } }
    is JLabel -> listOfNotNull(c.text?.takeIf { it.isNotBlank() })
    is Container -> c.components.flatMap { texts(it) }
    else -> emptyList()
  }
}
