/*
 * Drives the console host through the devcontainer.json's context action and waits for the built
 * container to show its effects on disk and in the Services tree. Native opening is switched on
 * for the run and switched off again in finally, whatever the outcome.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.docker.agent.TestEngine
import com.intellij.openapi.options.advanced.AdvancedSettings
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.fail
import org.junit.jupiter.api.Timeout

@Timeout(180)
class DevcontainerCreateActionTest {
  /** I1: from the devcontainer.json's context menu, the connection's entry builds the dev container (sources mounted, lifecycle command run) and it shows in the Services tree. */
  @Test
  fun `create a dev container with mounted sources from devcontainer json`() {
    val dir = Files.createTempDirectory("h-devc2-i1")
    val name = "i1-${System.nanoTime()}"
    dir.resolve(".devcontainer").createDirectories().apply {
      resolve("Dockerfile").writeText("FROM ${TestEngine.IMAGE}\nRUN echo built > /built.txt\n")
      resolve("devcontainer.json").writeText("""{"name": "$name", "build": {"dockerfile": "Dockerfile"}, "waitFor": "postCreateCommand", "postCreateCommand": "echo created > created.txt"}""")
    }
    AdvancedSettings.setBoolean("open.devcontainer.projects.natively", true)
    try {
      DevcontainerHost(dir).use { h ->
        h.host.execute("file-action .devcontainer/devcontainer.json Docker.Devcontainer.CreateWithMountedSources")
        // 150 seconds in nanoseconds, inside the class's 180-second timeout; the same deadline
        // covers both waits.
        val deadline = System.nanoTime() + 150_000_000_000
        // created.txt can appear in dir only through the mounted sources, so it shows both the
        // mount and the postCreateCommand at work.
        while (!dir.resolve("created.txt").exists()) {
          if (System.nanoTime() > deadline) fail("No dev container built:\n${h.buffer}")
          h.host.execute("wait 0.5")
        }
        assertEquals("created", dir.resolve("created.txt").readText().trim())
        // single fails unless exactly one container carries this folder's workspace label.
        val container = h.containers().single()
        val containerName = container.names.first().removePrefix("/")
        while (true) {
          // Only the output after this mark, that of the latest services dump, is searched.
          val mark = h.buffer.size()
          h.host.execute("services")
          if (containerName in h.buffer.toString().substring(mark)) break
          if (System.nanoTime() > deadline) fail("No $containerName in the Services tree:\n${h.buffer.toString().substring(mark)}")
          h.host.execute("wait 0.3")
        }
      }
    }
    finally {
      AdvancedSettings.setBoolean("open.devcontainer.projects.natively", false)
    }
  }
}
