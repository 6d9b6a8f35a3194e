package com.intellij.docker.deployment.ui.compose

import host.ConsoleIO
import java.awt.Component
import java.awt.Container
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import javax.swing.JCheckBox
import kotlin.test.Test
import kotlin.test.assertEquals

/** G3: compose scale rows, added through the scale dialog: each service once, an edited row keeps its service. */
class DockerComposeServiceScalePairPanelTest {
  private fun Component.click(text: String) {
    // Depth-first search of the component tree for the checkbox with this exact text.
    fun find(c: Component): JCheckBox? = (c as? JCheckBox)?.takeIf { it.text == text } ?: (c as? Container)?.components?.firstNotNullOfOrNull { find(it) }
    find(this)!!.doClick()
  }

  @Test
  fun `services are scaled once each and edits keep the service`() {
    val out = ConsoleIO.out
    // The dialogs print their prompts to ConsoleIO.out; silenced here, restored in finally.
    ConsoleIO.out = PrintStream(ByteArrayOutputStream(), true)
    try {
      val panel = DockerComposeServiceScalePairPanel { linkedSetOf("web", "db") }
      // service db, scale 3; then the only service left, web, scale 2; then db's scale changed to 5
      ConsoleIO.input = "2\n3\n1\n2\n\n5\n".reader().buffered()
      panel.click("Add")
      panel.click("Add")
      // A row's checkbox text shows its service and scale.
      panel.click("Edit Service: db | Scale: 3")
      // The edited row keeps its place and its service; only the scale changes.
      assertEquals(listOf("db" to 5, "web" to 2), panel.data)
    }
    finally {
      // ConsoleIO is global; it is restored so later tests read their own input.
      ConsoleIO.input = null
      ConsoleIO.out = out
    }
  }
}
