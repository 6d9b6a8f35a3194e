// Part of the console host (a stand-in for the IDE platform): `press <n> <text> [k]` clicks, in the details pane of Services
// node n, the button with this text or tooltip (the k-th of them in the order `details` prints, the first by default;
// or the link of an empty panel's status text), with the node selected as the Services view offers it to the pane;
// then prints the pane again.
package host

import com.intellij.ide.DataManager
import com.intellij.ui.components.JBPanelWithEmptyText
import java.awt.EventQueue
import javax.swing.AbstractButton

object PressCommand {
  fun execute(words: List<String>, tree: ServicesTree) {
    val out = ConsoleIO.out
    val k = words.last().toIntOrNull()?.takeIf { words.size > 3 }
    val text = words.drop(2).dropLast(if (k == null) 0 else 1).joinToString(" ")
    val n = words.getOrNull(1)?.toIntOrNull()
    val component = n?.let { tree.descriptors.getOrNull(it - 1) }?.getContentComponent()
      ?: return out.println("press <n> <button text> [k]: n is a node number that `services` printed, with details")
    DataManager.registerDataProvider(component, tree.dataContext(listOf(n)))
    val all = ConsoleForm.all(component)
    val click = all.filterIsInstance<AbstractButton>().filter { it.text == text || it.toolTipText == text }.getOrNull((k ?: 1) - 1)?.let { Runnable { it.doClick() } }
      ?: all.filterIsInstance<JBPanelWithEmptyText>().firstOrNull { it.emptyText.text == text }?.emptyText?.clickListener
      ?: return out.println("No button '$text'")
    EventQueue.invokeLater(click)
    ConsoleIO.settle()
    if (ConsoleIO.dialogWaiting) return // the dialog the button opened reads the next lines
    EventQueue.invokeAndWait {}
    NodeDetails.execute(listOf("details", words[1]), tree)
  }
}
