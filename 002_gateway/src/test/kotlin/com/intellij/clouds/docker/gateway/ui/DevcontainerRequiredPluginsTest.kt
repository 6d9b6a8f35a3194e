package com.intellij.clouds.docker.gateway.ui

import com.intellij.openapi.extensions.PluginId
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DevcontainerRequiredPluginsRulesTest {
  private fun ids(vararg s: String) = s.map { PluginId.getId(it) }.toSet()

  @Test
  fun `plug-in ids come from customizations jetbrains plugins of the project's devcontainer json`() {
    val project = Files.createTempDirectory("devc-i6-")
    assertNull(findDevcontainerFile(project))
    val file = project.resolve(".devcontainer/python").createDirectories().resolve("devcontainer.json")
    file.writeText("""{ "image": "x", // a comment
      "customizations": {"jetbrains": {"plugins": ["org.rust", " ", "com.example.a",]}, "vscode": {"extensions": ["x"]}}}""")
    assertEquals(file, findDevcontainerFile(project))
    assertEquals(ids("org.rust", "com.example.a"), extractRequiredPluginIds(Files.readString(file)))
    assertEquals(emptySet(), extractRequiredPluginIds("""{"image": "x"}"""))
  }

  @Test
  fun `outdated needs both versions and a newer marketplace one, compared part by part`() {
    val local = mapOf("a" to "1.9.0", "b" to "2.0", "c" to "243.100.2", "d" to "1.0")
    val remote = mapOf("a" to "1.10.0", "b" to "2.0.0", "c" to "243.99.9")
    val outdated = computeOutdatedPlugins(ids("a", "b", "c", "d", "e"), { local[it.idString] }, { remote[it.idString] })
    assertEquals(ids("a"), outdated)
    assertEquals(ids("x"), computeMissingPlugins(ids("x", "y")) { it.idString == "y" })
  }
}
