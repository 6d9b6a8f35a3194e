// Part of the console host (a stand-in for the IDE platform): typing into a terminal tab and choosing in an action
// popup. `terminal <text>` sends the text and Enter to the terminal opened last (its output prints as it comes);
// `popup` lists the open popup's rows (a toggle's `[x]` or `[ ]` says whether it is checked), `popup <n>` chooses row n.
package host

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase
import com.intellij.ui.popup.list.ListPopupImpl
import java.util.concurrent.CopyOnWriteArrayList

object TerminalCommands {
  /** Terminals with an input, latest last (each says where its typed input goes). */
  val terminals = CopyOnWriteArrayList<TerminalHandlerBase>()

  fun execute(words: List<String>, line: String) {
    val out = ConsoleIO.out
    when (words[0]) {
      "terminal" -> {
        val terminal = terminals.lastOrNull { !it.isClosed } ?: return out.println("No terminal")
        terminal.terminalInput.write((line.trimStart().removePrefix("terminal").removePrefix(" ") + "\n").toByteArray())
        terminal.terminalInput.flush()
      }
      "popup" -> {
        val popup = JBPopupFactory.getInstance().shownPopups.filterIsInstance<ListPopupImpl>().lastOrNull() ?: return out.println("No popup")
        val row = words.getOrNull(1)?.toIntOrNull()
        if (row == null) {
          out.println("--- popup: ${popup.title}")
          for (index in 0 until popup.list.model.size) {
            val item = popup.list.model.getElementAt(index)
            if (item.separatorAbove) out.println("    ----")
            val checked = (item.action as? ToggleAction)?.isSelected(AnActionEvent.createFromDataContext("popup", item.action.templatePresentation.clone(), popup.dataContext))
            out.println("    ${index + 1}. ${checked?.let { if (it) "[x] " else "[ ] " }.orEmpty()}${item.text}")
          }
          return
        }
        if (row !in 1..popup.list.model.size) return out.println("No row $row")
        popup.list.selectedIndex = row - 1
        popup.handleSelect()
        // what the row started in the background may ask on the console: let it do so before the next command is read
        Thread.sleep(500)
      }
    }
  }
}
