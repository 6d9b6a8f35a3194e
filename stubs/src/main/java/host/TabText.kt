// Part of the console host (a stand-in for the IDE platform): a selected tab's read-only text areas are printed
// below its name, so detail tabs that show text (inspect output, process lists) show it on the console.
package host

import java.awt.Container
import javax.swing.JComponent
import javax.swing.JTextArea

object TabText {
  /** The component of the tab selected last (the `tree` and `toolbar` commands act on it). */
  @Volatile var selected: JComponent? = null

  @JvmStatic
  fun print(component: JComponent?) {
    selected = component
    textAreas(component ?: return).filter { !it.isEditable && it.text.isNotEmpty() }.forEach { ConsoleIO.out.println(it.text) }
  }

  private fun textAreas(c: Container): List<JTextArea> =
    if (c is JTextArea) listOf(c) else c.components.filterIsInstance<Container>().flatMap { textAreas(it) }
}
