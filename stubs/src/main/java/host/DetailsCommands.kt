// Part of the console host (a stand-in for the IDE platform): `details <n>` prints what the Services view shows
// beside node n (its text, buttons as [..], tables by row); `press <text>` clicks that view's button with this text.
package host

import java.awt.Container
import java.io.PrintStream
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.text.JTextComponent

object DetailsCommands {
  private var shown: (() -> JComponent?)? = null

  fun execute(words: List<String>, tree: ServicesTree, out: PrintStream) {
    if (words[0] == "details") {
      val descriptor = words.getOrNull(1)?.toIntOrNull()?.let { tree.descriptors.getOrNull(it - 1) } ?: return out.println("No such node; type services")
      shown = { descriptor.getContentComponent() }
    }
    else {
      val text = words.drop(1).joinToString(" ")
      val button = all(shown?.invoke() ?: return out.println("No details shown; type details <n>")).filterIsInstance<AbstractButton>()
        .firstOrNull { it.text == text || it.toolTipText == text } ?: return out.println("No button '$text'")
      java.awt.EventQueue.invokeAndWait { button.doClick() }
    }
    shown?.invoke()?.let { component -> all(component).forEach { print(it, out) } }
  }

  private fun all(c: Container): List<Container> = listOf(c) + c.components.filterIsInstance<Container>().flatMap { all(it) }

  private fun print(c: Container, out: PrintStream) {
    when (c) {
      is AbstractButton -> out.println("[${c.text ?: c.toolTipText}]")
      is JLabel -> c.text?.takeIf { it.isNotBlank() }?.let { out.println(it.replace(Regex("<[^>]+>"), "")) }
      is JTextComponent -> c.text?.takeIf { it.isNotBlank() }?.let { out.println(it) }
      is JTable -> for (row in 0 until c.rowCount) out.println((0 until c.columnCount).joinToString("  ") { "${c.getValueAt(row, it)}" })
    }
  }
}
