/*
 * Tests the required plug-ins check for dev container projects. Two tests work on the helpers
 * alone. They cover finding a devcontainer.json in a .devcontainer subfolder, reading ids from
 * customizations.jetbrains.plugins in JSON with comments and trailing commas, and building the
 * outdated and missing sets. The third test runs the connector against a built container with unit
 * test mode off. It expects a notification that names the one id that is not installed. It sets a
 * system property and an advanced setting first and clears both in finally, so later tests start
 * from the usual state.
 */
package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DevcontainerHost
import com.intellij.docker.agent.TestEngine
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.options.advanced.AdvancedSettings
import host.ConsoleIO
import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Timeout

class DevcontainerRequiredPluginsRulesTest {
  /**
   * Turns raw strings into a PluginId set, so expected and actual sets compare by id.
   */
  private fun ids(vararg s: String) = s.map { PluginId.getId(it) }.toSet()

  @Test
  fun `plug-in ids come from customizations jetbrains plugins of the project's devcontainer json`() {
    val project = Files.createTempDirectory("devc-i6-")
    assertNull(findDevcontainerFile(project))
    val file = project.resolve(".devcontainer/python").createDirectories().resolve("devcontainer.json")
    // The JSON has a line comment, a blank id and a trailing comma. The expected set shows that
    // the blank entry is dropped and that the vscode extensions are ignored.
    file.writeText("""{ "image": "x", // a comment
      "customizations": {"jetbrains": {"plugins": ["org.rust", " ", "com.example.a",]}, "vscode": {"extensions": ["x"]}}}""")
    assertEquals(file, findDevcontainerFile(project))
    assertEquals(ids("org.rust", "com.example.a"), extractRequiredPluginIds(Files.readString(file)))
    assertEquals(emptySet(), extractRequiredPluginIds("""{"image": "x"}"""))
  }

  @Test
  fun `outdated needs both versions and a newer marketplace one, compared part by part`() {
    // Worked case: a is outdated because 10 > 9 in the second part, where plain string order would
    // say otherwise. b, 2.0 against 2.0.0, is not newer. c is newer locally, 100 > 99. d has no
    // marketplace version and e has neither version, so only a is expected.
    val local = mapOf("a" to "1.9.0", "b" to "2.0", "c" to "243.100.2", "d" to "1.0")
    val remote = mapOf("a" to "1.10.0", "b" to "2.0.0", "c" to "243.99.9")
    val outdated = computeOutdatedPlugins(ids("a", "b", "c", "d", "e"), { local[it.idString] }, { remote[it.idString] })
    assertEquals(ids("a"), outdated)
    // The predicate marks installed ids: y counts as installed, so only x is reported missing.
    assertEquals(ids("x"), computeMissingPlugins(ids("x", "y")) { it.idString == "y" })
  }

  /** I6: a project opened in a dev container asks for this plug-in and one that is not installed: the missing one is reported. */
  @Test
  @Timeout(180)
  fun `the plug-in that a dev container's project asks for and is not installed is reported`() {
    val dir = Files.createTempDirectory("t19-i6")
    dir.resolve(".devcontainer").createDirectories().apply {
      resolve("Dockerfile").writeText("FROM ${TestEngine.IMAGE}\nRUN /bin/busybox --install -s /bin\n")
      resolve("devcontainer.json").writeText("""{"name": "t19-i6", "build": {"dockerfile": "Dockerfile"}, ${DevcontainerHost.agentConfig()},
        "customizations": {"jetbrains": {"plugins": ["Docker", "org.example.missing"]}}}""")
    }
    // Points ijent.provided.at at the stubs/ijent folder under project.root for the container
    // session; the finally block clears it.
    System.setProperty("ijent.provided.at", Path.of(System.getProperty("project.root"), "stubs", "ijent").toString())
    AdvancedSettings.setBoolean("open.devcontainer.projects.natively", true)
    try {
      // as in the IDE, not a unit test run: the check runs
      DevcontainerHost(dir, unitTestMode = false).use { h ->
        ConsoleIO.input = BufferedReader(StringReader("\n\n\n${dir.resolve(".devcontainer/devcontainer.json")}\nnext\n" + "wait 3\n".repeat(40)))
        h.host.execute("connector 1")
        // Polls up to 60 times, half a second each, until any notification shows up in the output.
        repeat(60) { if ("[notification" !in h.buffer.toString()) h.host.execute("wait 0.5") }
        assertContains(h.buffer.toString(), "[notification information] Required plug-ins: The project asks for 1 plug-ins that are not installed: org.example.missing")
      }
    }
    finally {
      AdvancedSettings.setBoolean("open.devcontainer.projects.natively", false)
      System.clearProperty("ijent.provided.at")
    }
  }
}
