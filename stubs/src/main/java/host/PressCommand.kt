// Part of the console host (a stand-in for the IDE platform): `press <n> <text>` clicks the button with this text
// (or tooltip) in the details pane of Services node n (as `details <n>` prints it), then prints that pane again.
package host

import java.awt.Container
import java.awt.EventQueue
import javax.swing.AbstractButton
import javax.swing.JTable

object PressCommand {
  fun execute(words: List<String>, tree: ServicesTree) {
    val out = ConsoleIO.out
    val text = words.drop(2).joinToString(" ")
    val descriptor = words.getOrNull(1)?.toIntOrNull()?.let { tree.descriptors.getOrNull(it - 1) }
      ?: run { out.println("press <n> <button text>: n is a node number that `services` printed"); return }
    val button = descriptor.getContentComponent()?.let { all(it) }.orEmpty().filterIsInstance<AbstractButton>()
      .firstOrNull { it.text == text || it.toolTipText == text } ?: run { out.println("No button '$text'"); return }
    EventQueue.invokeLater { button.doClick() }
    ConsoleIO.settle()
    if (ConsoleIO.dialogWaiting) return // the dialog the button opened reads the next lines
    EventQueue.invokeAndWait {}
    NodeDetails.execute(listOf("details", words[1]), tree)
    // tables (a tab's rows), which the details text leaves out
    runCatching { descriptor.getContentComponent() }.getOrNull()?.let { all(it) }.orEmpty().filterIsInstance<JTable>().forEach { table ->
      for (row in 0 until table.rowCount) out.println((0 until table.columnCount).joinToString("  ") { "${table.getValueAt(row, it)}" })
    }
  }

  private fun all(c: Container): List<Container> = listOf(c) + c.components.filterIsInstance<Container>().flatMap { all(it) }
}
