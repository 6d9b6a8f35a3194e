// Part of the console host (a stand-in for the IDE platform): `registry <key> <value>` sets a registry value, as the
// platform's Registry dialog does; `details <n>` selects Services node n and prints its details pane as text (its
// labels and text fields, table and tree rows, the status text of an empty panel), waiting briefly for a pane filled in the
// background; `details <n> <tab name>` first clicks that tab of the pane. `fill <n> <field> <text>` types text into a
// text field of node n's details pane, the field named by its label or by its number (`fill <n>` lists them).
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
        // the node is selected in the tree: the platform tells its descriptor, then shows its details pane (in split
        // mode the back end's pane is bound into it in the background)
        EventQueue.invokeAndWait { runCatching { descriptor.onNodeSelected(listOfNotNull(tree.node(words[1].toInt()))); descriptor.getContentComponent() } } // a removed node: none
        val clicked = words.drop(2).joinToString(" ").takeIf { it.isNotEmpty() }?.let { name ->
          // a user sees the pane before clicking one of its tabs: what the selection started (a log attaching) settles
          Thread.sleep(1000)
          EventQueue.invokeAndWait {}
          // the tab set is the pane's own or, in split mode, that of the back end's pane shown inside it
          val tabs = descriptor.getContentComponent()?.let { tabsIn(it) }
          val tab = tabs?.contents?.firstOrNull { it.displayName == name } ?: run { out.println("No tab '$name'"); return }
          EventQueue.invokeAndWait { tabs.setSelectedContent(tab) }
          tab.component
        }
        var texts = emptyList<String>()
        for (attempt in 1..30) {
          EventQueue.invokeAndWait {}
          texts = runCatching { clicked ?: descriptor.getContentComponent() }.getOrNull()?.let { texts(it) }.orEmpty() // a removed node shows none
          if (texts.isNotEmpty()) break
          Thread.sleep(100)
        }
        if (texts.isEmpty()) out.println("(no details)") else texts.forEach(out::println)
        descriptor.onNodeUnselected()
      }
      "fill" -> {
        val n = words.getOrNull(1)?.toIntOrNull()
        val descriptor = n?.let { tree.descriptors.getOrNull(it - 1) }
          ?: return out.println("fill <n> [<field label or number> <text>]: n is a node number that `services` printed")
        // the pane's text fields, once it shows them (it may be filled in the background)
        var fields = emptyList<Pair<java.awt.Component, String?>>()
        for (attempt in 1..30) {
          EventQueue.invokeAndWait {}
          fields = descriptor.getContentComponent()?.let { pane -> ConsoleForm.fields(pane).filter { it.first is JTextComponent } }.orEmpty()
          if (fields.isNotEmpty()) break
          Thread.sleep(100)
        }
        fun show(k: Int) = out.println("  ${k + 1}. ${fields[k].second ?: ""} [${(fields[k].first as JTextComponent).text}]")
        val rest = words.drop(2)
        if (rest.isEmpty()) return fields.indices.forEach(::show)
        // the field by its number, or the one whose label the words start with
        fun labelWords(k: Int) = fields[k].second?.removeSuffix(":")?.split(' ')
        val k = rest[0].toIntOrNull()?.minus(1) ?: fields.indices.firstOrNull { k -> labelWords(k)?.let { rest.take(it.size) == it } == true } ?: -1
        if (k !in fields.indices) return out.println("No field '${rest.joinToString(" ")}'; `fill $n` lists them")
        val text = rest.drop(if (rest[0].toIntOrNull() != null) 1 else labelWords(k)!!.size).joinToString(" ")
        EventQueue.invokeAndWait { (fields[k].first as JTextComponent).text = text }
        show(k)
      }
    }
  }

  private fun tabsIn(c: Container): com.intellij.ui.content.ContentManager? =
    (c as? javax.swing.JComponent)?.let { com.intellij.ui.content.ContentManager.ofComponent(it) }
      ?: c.components.filterIsInstance<Container>().firstNotNullOfOrNull { tabsIn(it) }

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
