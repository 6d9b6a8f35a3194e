// Part of the console host (a stand-in for the IDE platform): the tree and the toolbar of the tab selected last.
// `tree` prints the tree's rows, numbered; `tree expand <n>`, `tree select <n...>`, `tree open <n>` (a double click)
// act on rows; `tree menu` lists the tree's context menu for its selection and `tree menu <n>` runs entry n (a dialog
// it shows reads the next lines typed); `toolbar` lists the tab's toolbar actions and `toolbar <n>` runs one on the
// tree's selection.
package host

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.ui.PopupHandler
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JTree

object TreeCommands {
  private fun <T> find(c: Component?, type: Class<T>): T? = when {
    c == null -> null
    type.isInstance(c) -> type.cast(c)
    c is JComponent && c.getClientProperty(ActionToolbar::class.java) != null && type == ActionToolbar::class.java ->
      type.cast(c.getClientProperty(ActionToolbar::class.java))
    c is Container -> c.components.firstNotNullOfOrNull { find(it, type) }
    else -> null
  }

  fun execute(words: List<String>) {
    val out = ConsoleIO.out
    val tab = TabText.selected ?: return out.println("No tab")
    var chosen: (() -> Unit)? = null
    EventQueue.invokeAndWait {
      when (words[0]) {
        "tree" -> {
          val tree = find(tab, JTree::class.java) ?: return@invokeAndWait out.println("No tree in the tab")
          val rows = words.drop(2).mapNotNull { it.toIntOrNull()?.minus(1) }
          when (words.getOrNull(1)) {
            "menu" -> {
              chosen = menu(tree, words.getOrNull(2)?.toIntOrNull()); return@invokeAndWait
            }
            "expand" -> rows.forEach { tree.expandRow(it) }
            "select" -> tree.selectionRows = rows.toIntArray()
            "open" -> {
              tree.selectionRows = rows.toIntArray()
              val click = MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 2, false, MouseEvent.BUTTON1)
              tree.mouseListeners.forEach { it.mouseClicked(click) }
            }
          }
          for (row in 0 until tree.rowCount) {
            val path = tree.getPathForRow(row)
            val mark = if (tree.isRowSelected(row)) "*" else " "
            out.println("$mark${"  ".repeat(path.pathCount - 1)}${row + 1}. ${path.lastPathComponent}")
          }
        }
        "toolbar" -> {
          val toolbar = find(tab, ActionToolbar::class.java) ?: return@invokeAndWait out.println("No toolbar in the tab")
          val context = DataContext { null }
          val actions = toolbar.actionGroup.getChildren(AnActionEvent.createFromDataContext("toolbar", Presentation(), context))
            .filter { it !is Separator }
          val index = words.getOrNull(1)?.toIntOrNull()
          if (index == null) {
            actions.forEachIndexed { i, action -> out.println("  ${i + 1}. ${action.templatePresentation.text}") }
            return@invokeAndWait
          }
          val action = actions.getOrNull(index - 1) ?: return@invokeAndWait out.println("No action $index")
          val event = AnActionEvent.createFromDataContext("toolbar", action.templatePresentation.clone(), context)
          action.update(event)
          if (!event.presentation.isEnabled) out.println("${action.templatePresentation.text} is not available here")
          else action.actionPerformed(event)
        }
      }
    }
    chosen?.let { ConsoleIO.onUiThread(it) }
  }

  /** Lists the tree's context menu as it shows for the selection, numbered; with [n], entry n to run (null if none). */
  private fun menu(tree: JTree, n: Int?): (() -> Unit)? {
    val out = ConsoleIO.out
    val group = PopupHandler.menuOf(tree) ?: return null.also { out.println("No context menu on the tree") }
    val context = DataManager.getInstance().getDataContext(tree)
    fun event(a: AnAction) = AnActionEvent.createFromDataContext("popup", a.templatePresentation.clone(), context)
    val entries = group.getChildren(event(group)).filter { it !is Separator }
      .map { a -> a to event(a).also { e -> runCatching { a.update(e) }.onFailure { t -> e.presentation.isEnabled = false; out.println("Error: $t") } } }
      .filter { it.second.presentation.isVisible }
    if (n == null) {
      entries.forEachIndexed { i, (_, e) -> out.println("  ${i + 1}. ${e.presentation.text}${if (e.presentation.isEnabled) "" else " (disabled)"}") }
      return null
    }
    val (action, event) = entries.getOrNull(n - 1) ?: return null.also { out.println("No entry $n") }
    if (!event.presentation.isEnabled) return null.also { out.println("${event.presentation.text} is not available here") }
    return { action.actionPerformed(event) }
  }
}
