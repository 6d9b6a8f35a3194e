/*
 * Builds an image whose newest layer adds /d2 with two files of different sizes, then inspects it
 * through the EngineHost console. The steps cover the layers tab, layer analysis, the file tree in
 * name order and then size order, and saving one file to the scratch folder. Commands are typed as
 * text and their printed output is parsed, with tree rows addressed by the number printed before
 * each name. The finally block removes the saved folder, the container and the image.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.view.details.shortenDockerId
import com.intellij.openapi.application.PathManager
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(180)
class LayersTabTest {
  /** D2: the image's details header opens the layers tab (history); analyzed, the newest layer's file tree, sorted by name, then by size; a file of it saved. */
  @Test
  fun `layers of an image, their files, and a file saved`() {
    val agent = runBlocking { TestEngine.connect() }
    val marker = System.nanoTime().toString()
    val image = "localhost/layers5-d2:$marker"
    // more.bin holds the marker twice, so it is larger than data.bin and must come first once the
    // tree is sorted by size.
    val container = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withCmd("/bin/sh", "-c", "mkdir /d2 && echo $marker > /d2/data.bin && echo $marker$marker > /d2/more.bin").exec().id
    var saved: Path? = null
    try {
      agent.dockerClient.startContainerCmd(container).exec()
      assertEquals(0, agent.dockerClient.waitContainerCmd(container).start().awaitStatusCode())
      val imageId = agent.dockerClient.commitCmd(container).withRepository("localhost/layers5-d2").withTag(marker).exec()
      // The folder where saving is expected to put this image's files, keyed by the shortened
      // image id.
      saved = Path.of(PathManager.getScratchPath(), "docker", "docker_image_${shortenDockerId(imageId)}")
      EngineHost().use { h ->
        val node = h.node(image)
        val history = h.type("press $node Show Layers")
        assertContains(history, "[tab] Layers")
        assertContains(history, "ADD file:")
        h.type("press $node Analyze the files of the layers")
        // Waits until the details output contains a digest, taken here as the sign that analysis
        // has finished.
        h.await("the analyzed layers") { h.type("details $node").contains("Digest: sha256:") }
        // Returns the number printed before a name in the tree listing, failing with the whole
        // listing when the name is absent.
        fun row(name: String) = h.type("tree").let { Regex("""(\d+)\. $name""").find(it)?.groupValues?.get(1) ?: fail(it) }
        h.type("tree expand ${row("d2")}")
        // Keeps the two file names in the order their lines appear in the tree.
        fun files() = h.type("tree").lines().mapNotNull { line -> listOf("data.bin", "more.bin").firstOrNull { it in line } }
        assertEquals(listOf("data.bin", "more.bin"), files())
        // the toolbar's Sort By popup: choosing Size puts the larger file first
        h.type("press $node Sort By", "popup 2")
        // The row number of d2 is looked up again after sorting rather than reused.
        h.type("tree expand ${row("d2")}")
        assertEquals(listOf("more.bin", "data.bin"), files())
        h.type("tree select ${row("data.bin")}", "press $node Save File")
        h.await("the saved file") { saved.resolve("d2/data.bin").exists() }
        // echo appends a newline, so the saved file must hold the marker followed by a newline.
        assertEquals("$marker\n", saved.resolve("d2/data.bin").readText())
      }
    }
    finally {
      saved?.toFile()?.deleteRecursively()
      runCatching { agent.dockerClient.removeContainerCmd(container).exec() }
      runCatching { agent.dockerClient.removeImageCmd(image).exec() }
      agent.disconnect()
    }
  }
}
