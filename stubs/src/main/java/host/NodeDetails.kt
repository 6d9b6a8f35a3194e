// Part of the console host (a stand-in for the IDE platform): `registry <key> <value>` sets a registry value, as the
// platform's Registry dialog does; `details <n>` selects Services node n and prints its details pane as text (its
// labels and text fields, table and tree rows, the status text of an empty panel), waiting briefly for a pane filled in the
// background; `details <n> <tab name>` first clicks that tab of the pane.
package host

import com.intellij.openapi.util.registry.Registry
import java.awt.Container
import java.awt.EventQueue
import javax.swing.AbstractButton
import com.intellij.ui.components.JBPanelWithEmptyText
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.text.JTextComponent

object NodeDetails {
  fun execute(words: List<String>, tree: ServicesTree) {
    val out = ConsoleIO.out
    when (words[0]) {
      "registry" -> {
        val key = words.getOrNull(1) ?: run { out.println("registry <key> [value]"); return }
        words.getOrNull(2)?.let { Registry.get(key).setValue(it) }
        out.println(Registry.get(key))
      }
      "details" -> {
        val descriptor = words.getOrNull(1)?.toIntOrNull()?.let { tree.descriptors.getOrNull(it - 1) }
          ?: run { out.println("details <n>: n is a node number that `services` printed"); return }
        // the node is selected in the tree: the platform tells its descriptor, then shows its details
        EventQueue.invokeAndWait { runCatching { descriptor.onNodeSelected(listOfNotNull(tree.node(words[1].toInt()))) } } // a removed node: none
        words.drop(2).joinToString(" ").takeIf { it.isNotEmpty() }?.let { name ->
          // a user sees the pane before clicking one of its tabs: what the selection started (a log attaching) settles
          Thread.sleep(1000)
          EventQueue.invokeAndWait {}
          val tabs = descriptor.getContentComponent()?.let { com.intellij.ui.content.ContentManager.ofComponent(it) }
          val tab = tabs?.contents?.firstOrNull { it.displayName == name } ?: run { out.println("No tab '$name'"); return }
          EventQueue.invokeAndWait { tabs.setSelectedContent(tab) }
        }
        var texts = emptyList<String>()
        for (attempt in 1..30) {
          EventQueue.invokeAndWait {}
          texts = runCatching { descriptor.getContentComponent() }.getOrNull()?.let { texts(it) }.orEmpty() // a removed node shows none
          if (texts.isNotEmpty()) break
          Thread.sleep(100)
        }
        if (texts.isEmpty()) out.println("(no details)") else texts.forEach(out::println)
        descriptor.onNodeUnselected()
      }
    }
  }

  private fun texts(c: Container): List<String> = when (c) {
    is JTextComponent -> listOfNotNull(c.text?.takeIf { it.isNotBlank() })
    is JLabel -> listOfNotNull(c.text?.replace(Regex("<[^>]*>"), "")?.takeIf { it.isNotBlank() })
    is JTable -> (0 until c.rowCount).map { row -> (0 until c.columnCount).joinToString("  ") { "${c.getValueAt(row, it)}" } }
    is JTree -> (0 until c.rowCount).map { "  ".repeat(c.getPathForRow(it).pathCount - 1) + c.getPathForRow(it).lastPathComponent }
    is JBPanelWithEmptyText -> listOfNotNull(c.emptyText.text.takeIf { it.isNotBlank() && c.componentCount == 0 })
    is AbstractButton -> listOfNotNull(c.text?.takeIf { it.isNotBlank() })
    else -> c.components.filterIsInstance<Container>().flatMap { texts(it) }
  }
}
