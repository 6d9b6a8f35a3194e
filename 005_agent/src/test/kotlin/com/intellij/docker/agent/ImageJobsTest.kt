/*
 * Integration tests of image jobs against a live engine and a local registry. One test takes an
 * image built from a generated Dockerfile through push, delete, pull, save and load. The other
 * splits the base image into layers with their files.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.TestEngine.IMAGE
import com.intellij.docker.agent.TestEngine.REGISTRY
import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(120)
class ImageJobsTest {
  /**
   * Records the callbacks made during a progress-reporting job; the fields are volatile because
   * the callbacks may run on other threads, and a null success message is stored as "" so that any
   * non-null value means the job succeeded.
   */
  private class Progress : DockerAgentProgressCallback {
    val steps = CopyOnWriteArrayList<String>()
    @Volatile var success: String? = null
    @Volatile var failure: String? = null
    override fun step(status: String?, current: Long, total: Long) { steps += status.orEmpty() }
    override fun succeeded(message: String?) { success = message ?: "" }
    override fun failed(message: String) { failure = message }
  }

  @Test
  fun `an image is built, pushed to the registry, deleted, pulled back, saved and loaded`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    // The nanoTime marker serves as both tag and label, which makes the image new on each run and
    // lets the loaded image be recognised later.
    val marker = System.nanoTime().toString()
    val context = createTempDirectory("agent-build")
    val repository = "$REGISTRY/agent-test"
    val tagged = "$repository:$marker"
    try {
      assertTrue(agent.obtainImages().getOrThrow().any { IMAGE in it.imageRepoTags })
      // An unknown tag gives a null image, not a failure.
      assertNull(agent.findImageByIdOrTag("localhost/no-such-image:$marker").getOrThrow())

      context.resolve("Dockerfile").writeText("FROM $IMAGE\nLABEL marker=$marker\n")
      val build = Progress()
      val imageId = agent.createImageBuilder().buildImage(context.toFile(), null, setOf(tagged), emptyMap(), build)
      assertNull(build.failure)
      val built = agent.findImageByIdOrTag(tagged).getOrThrow()!!
      // The builder's id may be a prefix of the full id, so the two are compared without the
      // `sha256:` prefix.
      assertTrue(built.imageId.removePrefix("sha256:").startsWith(imageId.removePrefix("sha256:")), "$imageId / ${built.imageId}")

      val push = Progress()
      // A successful push reports the full tagged name.
      built.pushImage(DockerAgentRepositoryConfig(repository, marker), push).waitForCompletion()
      assertNull(push.failure, push.failure)
      assertEquals(tagged, push.success)

      // The archive is saved before the image is deleted, so the load step has something to
      // restore.
      val saved = agent.dockerClient.saveImageCmd(tagged).exec().use { it.readAllBytes() }
      built.deleteImage().await()
      assertNull(agent.findImageByIdOrTag(tagged).getOrThrow())

      val pull = Progress()
      agent.pullImageWithProgressCallback(DockerAgentRepositoryConfig(repository, marker), pull).waitForCompletion()
      assertNull(pull.failure, pull.failure)
      assertNotNull(pull.success)
      // The pulled image is deleted again, so only the load can bring it back.
      agent.findImageByIdOrTag(tagged).getOrThrow()!!.deleteImage().await()

      agent.loadImage(ByteArrayInputStream(saved)).getOrThrow()
      // The marker label in the inspect JSON shows that the loaded image is the one that was
      // built.
      assertContains(agent.findImageByIdOrTag(tagged).getOrThrow()!!.inspectJson().await(), marker)
    }
    finally {
      runCatching { agent.dockerClient.removeImageCmd(tagged).withForce(true).exec() }
      context.toFile().deleteRecursively()
      agent.disconnect()
    }
  }

  @Test
  fun `the layers of an image pair its history with the files of its archive`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    try {
      val image = agent.findImageByIdOrTag(IMAGE).getOrThrow()!!
      // The predicate picks the files that get a preview copy; here that is only paths ending in
      // `passwd`.
      val layers = DockerImageLayersAnalyzer(agent, image).analyze { it.endsWith("passwd") }
      // The base image is expected to have exactly one layer, created by an `ADD file:` step.
      val layer = layers.single()
      assertTrue(layer.command.contains("ADD file:"), layer.command)
      val files = layer.filesTree
      assertTrue(layer.digest.startsWith("sha256:") && files.getValue("bin/busybox").sizeInBytes > 0)
      assertEquals("busybox", files.getValue("bin/sh").link)
      val preview = files.getValue("etc/passwd").tempFileForPreviewPath!!
      assertContains(preview.toFile().readText(), "root:x:0:0")
      // Deletes the temporary folder that holds the preview copy.
      preview.parent.toFile().deleteRecursively()
    }
    finally {
      agent.disconnect()
    }
  }
}
