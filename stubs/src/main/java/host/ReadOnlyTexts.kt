// Part of the console host (a stand-in for the IDE platform): what a dialog shows but lets no one type (a command
// preview, for example) is printed, with its label, once the dialog has applied its fields.
package host

import java.awt.Component
import java.awt.Container
import javax.swing.JLabel
import javax.swing.text.JTextComponent

object ReadOnlyTexts {
  fun print(root: Component) {
    var label: String? = null
    fun walk(c: Component) {
      if (!c.isVisible) return
      when {
        c is JLabel -> label = c.text
        c is JTextComponent && !c.isEditable && c.text.isNotBlank() -> ConsoleIO.out.println("${label ?: ""}\n  " + c.text.replace("\n", "\n  "))
        c is Container -> c.components.forEach { walk(it) }
      }
    }
    walk(root)
  }
}
