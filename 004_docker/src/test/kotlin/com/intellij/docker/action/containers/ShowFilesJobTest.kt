package com.intellij.docker.action.containers

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(120)
class ShowFilesJobTest {
  /** C5: the Files tab lists the container's folders; a file opens in the editor and downloads into the scratch folder. */
  @Test
  fun `browse, open and download a container's file`() {
    val agent = runBlocking { TestEngine.connect() }
    val name = "h-files-c5-${System.nanoTime()}"
    val scratch = Files.createTempDirectory("h-files-scratch")
    System.setProperty("idea.scratch.path", scratch.toString())
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name)
      .withCmd("/bin/busybox", "sh", "-c", "echo hello-files > /tmp/note.txt; exec /bin/busybox sleep 600").exec().id
    agent.dockerClient.startContainerCmd(id).exec()
    try {
      EngineHost().use { h ->
        val node = h.node(name)
        var printed = ""
        h.await("show files") { "not available" !in h.type("action Docker.RemoteServers.ShowFiles $node") }
        fun row(label: String): Int {
          h.await(label, detail = { printed }) { Regex("""(\d+)\. $label$""", RegexOption.MULTILINE).containsMatchIn(h.type("tree").also { printed = it }) }
          return Regex("""(\d+)\. $label$""", RegexOption.MULTILINE).find(printed)!!.groupValues[1].toInt()
        }
        h.type("tree expand ${row("tmp")}")
        h.type("tree select ${row("note.txt")}")
        val actions = h.type("toolbar").lines()
        fun action(text: String) = actions.first { it.endsWith(". $text") }.trim().substringBefore('.')
        printed = h.type("toolbar ${action("View in Editor")}")
        assertContains(printed, "[editor] /tmp/note.txt")
        assertContains(printed, "hello-files")

        h.type("toolbar ${action("Download")}")
        val downloaded = scratch.resolve("docker").resolve(name).resolve("tmp/note.txt")
        h.await("download", detail = { downloaded.toString() }) { Files.exists(downloaded) && downloaded.readText().trim() == "hello-files" }
      }
    }
    finally {
      System.clearProperty("idea.scratch.path")
      scratch.toFile().deleteRecursively()
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
    }
  }
}
