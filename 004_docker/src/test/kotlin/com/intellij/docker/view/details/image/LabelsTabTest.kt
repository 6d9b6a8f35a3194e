package com.intellij.docker.view.details.image

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(120)
class LabelsTabTest {
  /** D3: the image's details header button opens the labels tab, which lists the image's labels. */
  @Test
  fun `labels of an image from its details header`() {
    val agent = runBlocking { TestEngine.connect() }
    val marker = System.nanoTime().toString()
    // The container is never started; the commit only takes its filesystem and adds the label.
    val container = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withCmd("/bin/busybox", "true").exec().id
    val image = "localhost/h-images2-d3:$marker"
    try {
      // The engine's commit endpoint drops labels given in its body; the client's change instruction keeps them.
      val commit = ProcessBuilder("docker", "commit", "-c", "LABEL d3.marker=$marker", container, image).redirectErrorStream(true)
        .apply { environment()["DOCKER_HOST"] = TestEngine.dockerHost }.start()
      // Exit code 0 is required; the message is the command's output, stderr merged in.
      assertEquals(0, commit.waitFor(), commit.inputStream.bufferedReader().readText())
      EngineHost().use { h ->
        val labels = h.type("press ${h.node(image)} Show Labels")
        assertContains(labels, "[tab] Labels")
        // A label row is the key, two spaces, then the value.
        assertContains(labels, "d3.marker  $marker")
      }
    }
    finally {
      runCatching { agent.dockerClient.removeContainerCmd(container).exec() }
      runCatching { agent.dockerClient.removeImageCmd(image).exec() }
      agent.disconnect()
    }
  }
}
