/*
 * Builds a FragmentedDialog shaped like a create-network form and answers it through ConsoleIO. In
 * this mode showAndGet runs in the console and returns the edited Options, or null when cancelled.
 * Answers are read one line at a time in the order of the dialog's fragments, and a validation
 * error makes the dialog ask again. The AfterTest hook restores ConsoleIO, so later tests neither
 * read this test's input nor write into its buffer.
 */
package com.intellij.docker.ui.fragmentedDialog

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FragmentedDialogTest {
  private val buffer = ByteArrayOutputStream()
  /**
   * Captured when the test instance is created, so restore can put back the stream that was set
   * before this test.
   */
  private val savedOut = ConsoleIO.out

  @AfterTest
  fun restore() {
    ConsoleIO.input = null
    ConsoleIO.out = savedOut
  }

  private data class Options(var name: String? = null, var driver: String? = null, var attachable: Boolean = false)

  /** The shape of the create-network dialog (E1): a name that must be new, one driver of a group, an optional flag. */
  private fun dialog(answers: List<String>): Options? {
    ConsoleIO.input = answers.joinToString("\n", postfix = "\n").reader().buffered()
    ConsoleIO.out = PrintStream(buffer, true)
    return FragmentedDialog.Default(null, "Create network", Options(), popupText = "Modify options") {
      commandLine("docker network create") {
        staticText(JBTextField()) {
          emptyText = "Name"
          apply = { c, o -> o.name = c.text }
          // Checks the value already applied into Options rather than the field: a blank name and
          // the name taken are refused.
          validation = { _, o -> if (o.name.isNullOrBlank()) ValidationInfo("Name is empty") else if (o.name == "taken") ValidationInfo("Name is taken") else null }
        }
      }
      tagsGroup("driver") {
        tag("bridge") {
          // The getters give the initial selection: bridge starts selected and overlay does not.
          getter = { true }
          setter = { o, on -> if (on) o.driver = "bridge" }
        }
        tag("overlay") {
          getter = { false }
          setter = { o, on -> if (on) o.driver = "overlay" }
          validation = { _, o -> if (o.driver == "overlay") ValidationInfo("Not in swarm mode") else null }
        }
      }
      tag("--attachable") {
        getter = { it.attachable }
        setter = { o, on -> o.attachable = on }
      }
    }.showAndGet()
  }

  @Test
  fun `options are validated on the value, one tag of a group stays selected, cancel gives null`() {
    // name, bridge, overlay, attachable; then again after each message
    val result = dialog(listOf("taken", "", "y", "y", "new", "", "", "", "new", "y", "", ""))
    val out = buffer.toString()
    assertContains(out, "docker network create [")
    assertContains(out, "Error: Name is taken")
    assertContains(out, "Error: Not in swarm mode")
    assertContains(out, "[x] driver: overlay")
    assertEquals(Options("new", "bridge", true), result)

    assertNull(dialog(listOf("cancel")))
  }
}
