// Part of the console host (a stand-in for the IDE platform): what a dialog or a settings form shows but lets no one
// type (a command preview, a connection's status, the hint a field paints after its text) is printed, with its label,
// once the form has applied its fields.
package host

import com.intellij.docker.ui.components.JBTextFieldWithHint
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.text.JTextComponent

object ReadOnlyTexts {
  fun print(root: Component) = ConsoleIO.out.print(texts(root))

  /** Prints the texts once they have not changed for a second and a half (ten seconds at most): the outcome of a check the answers started. */
  fun printSettled(root: Component) {
    var last = texts(root)
    var stable = 0
    for (i in 1..33) {
      Thread.sleep(300)
      if (!EventQueue.isDispatchThread()) EventQueue.invokeAndWait {}
      val now = texts(root)
      if (now != last) stable = 0 else if (++stable >= 5) break
      last = now
    }
    ConsoleIO.out.print(last)
  }

  private fun texts(root: Component): String {
    val result = StringBuilder()
    var label: String? = null
    fun show(text: String) {
      result.append(label?.let { "$it\n" } ?: "").append("  ").append(text.replace("\n", "\n  ")).append('\n')
      label = null
    }
    fun walk(c: Component) {
      if (!c.isVisible) return
      when {
        c is JLabel -> label = c.text?.takeIf { it.isNotBlank() }
        c is JTextComponent && !c.isEditable && c.text.isNotBlank() -> show(c.text)
        c is JBTextFieldWithHint && !c.hint.isNullOrBlank() -> show(c.hint!!)
        // a label names the field after it only
        c is JTextComponent || c is AbstractButton || c is JComboBox<*> -> label = null
        c is Container -> c.components.forEach { walk(it) }
      }
    }
    walk(root)
    return result.toString()
  }
}
