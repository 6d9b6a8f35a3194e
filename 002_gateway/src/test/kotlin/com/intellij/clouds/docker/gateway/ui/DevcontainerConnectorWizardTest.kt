package com.intellij.clouds.docker.gateway.ui

import com.intellij.clouds.docker.gateway.DevcontainerHost
import host.ConsoleIO
import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Timeout

/**
 * Each test builds an image, hence the three-minute limit for the class.
 */
@Timeout(180)
class DevcontainerConnectorWizardTest {
  /**
   * I5: the connector's wizard: set up (connection, devcontainer.json; a wrong path is refused), the building stage
   * builds the container, the backend installed in it (a `product-info.json` where the downloader unpacks backends) is
   * chosen, and the connector's thin client (a stand-in) is started on the workspace.
   */
  @Test
  fun `walk the connector wizard from set up to a connected dev container`() {
    val dir = Files.createTempDirectory("wizard10-i5")
    DevcontainerHost.writeWithBackend(dir, "wizard10-i5")
    DevcontainerHost(dir).use { h ->
      // the stage's fields (connection, local or git, devcontainer.json), then its buttons; the build stage waits for the build,
      // then the backend is chosen and Continue connects
      val answers = ArrayDeque("\n\n\n-\nnext\n\n\n\n${dir.resolve(".devcontainer/devcontainer.json")}\nnext".split("\n"))
      ConsoleIO.input = object : BufferedReader(StringReader("")) {
        var chosen = false
        // Once the answers run out, "1" is given once, after the buffer lists an installed
        // backend, and "next" is queued; otherwise it waits a second and is asked again.
        override fun readLine(): String = answers.removeFirstOrNull()
          ?: if (!chosen && "| Installed" in h.buffer.toString()) "1".also { chosen = true; answers += "next" } else "wait 1"
      }
      h.host.execute("connector 1")
      // At most 60 half-second waits, about 30 s, for the thin client to start.
      repeat(60) { if ("[thin client]" !in h.buffer.toString()) h.host.execute("wait 0.5") }
      val text = h.buffer.toString()
      assertTrue("No devcontainer.json at" in text && "-- DevcontainerBuildingStagePanel" in text, text)
      assertContains(text, "[thin client] IU-243.1 on /workspaces/${dir.fileName}")
      // Exactly one container carries this workspace's label.
      assertEquals(1, h.containers().size, text)
    }
  }

  /** I5 with the project located in a separate stage: after the build, its path and the installed backend are given, and Next connects. */
  @Test
  fun `walk the connector wizard through the separate project panel`() {
    val dir = Files.createTempDirectory("t19-i5")
    DevcontainerHost.writeWithBackend(dir, "t19-i5")
    DevcontainerHost(dir).use { h ->
      h.host.execute("registry devcontainers.use.separate.project.panel true")
      val answers = ArrayDeque("\n\n\n${dir.resolve(".devcontainer/devcontainer.json")}\nnext".split("\n"))
      ConsoleIO.input = object : BufferedReader(StringReader("")) {
        var located = false
        var waited = false
        // the building stage waits for the build to let Continue go on; the project stage's path and IDE are kept
        override fun readLine(): String = answers.removeFirstOrNull() ?: when {
          // The locate stage is answered once: the empty answer plus two queued ones keep its path
          // and IDE, then "next".
          !located && "-- DevcontainerLocateRemoteProjectPanel" in h.buffer.toString() -> "".also { located = true; answers += listOf("", "next") }
          else -> (if (waited) "next" else "wait 1").also { waited = !waited }
        }
      }
      try {
        h.host.execute("connector 1")
        repeat(60) { if ("[thin client]" !in h.buffer.toString()) h.host.execute("wait 0.5") }
        assertContains(h.buffer.toString(), "[thin client] IU-243.1 on /workspaces/${dir.fileName}")
      }
      finally {
        // Reset in finally so later tests get the default panel even when the assertion fails.
        h.host.execute("registry devcontainers.use.separate.project.panel false")
      }
    }
  }
}
