/*
 * Checks image pulls from the test registry, each under a nanoTime tag so no earlier image can
 * satisfy the pull. The first test pushes the shared test image through the agent, removes the
 * local copy, and pulls it back through DockerRedirectToTerminal. It expects non-red progress on
 * success and red output on a missing repository. The second test pushes with the raw docker
 * client and types into the Images node's pull panel through EngineHost. It pulls first by tag,
 * then by the digest the registry reports for that manifest.
 */
package com.intellij.docker.view.details.image

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.DockerAgentRepositoryConfig
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.TestEngine.IMAGE
import com.intellij.docker.agent.TestEngine.REGISTRY
import com.intellij.docker.agent.progress.TtySink
import com.intellij.docker.ui.utils.DockerRedirectToTerminal
import java.net.HttpURLConnection
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** D4: an image typed in the pull panel is pulled, its progress printed on the panel's terminal. */
@Timeout(120)
class ImagePullTest {
  /**
   * This is the ANSI red foreground escape: a failed pull must print it, and a successful one must
   * not.
   */
  private val red = "\u001B[31m"

  @Test
  fun `a reference with registry, namespace and tag is pulled with progress on the terminal, a missing one fails in red`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val marker = System.nanoTime().toString()
    val repository = "$REGISTRY/h-image/pull"
    val reference = "$repository:$marker"
    try {
      agent.dockerClient.tagImageCmd(IMAGE, repository, marker).exec()
      var pushFailure: String? = null
      // The callback only records a failure; waitForCompletion blocks until the push ends, and the
      // next line checks nothing failed.
      agent.findImageByIdOrTag(reference).getOrThrow()!!.pushImage(DockerAgentRepositoryConfig(repository, marker), object : DockerAgentProgressCallback {
        override fun step(status: String?, current: Long, total: Long) {}
        override fun succeeded(message: String?) {}
        override fun failed(message: String) { pushFailure = message }
      }).waitForCompletion()
      assertNull(pushFailure)
      // With the local tag removed, as the next assertion confirms, the later pull has to fetch
      // from the registry.
      agent.dockerClient.removeImageCmd(reference).exec()
      assertNull(agent.findImageByIdOrTag(reference).getOrThrow())

      val terminal = StringBuffer()
      // fromString gives namespace "h-image", repository "pull" and the marker as tag, and
      // qualifiedRepository joins the path back for the agent.
      val tag = DockerRepoTag.fromString(reference)
      DockerRedirectToTerminal(TtySink { terminal.append(it) }).redirectToTerminalLater(agent.asyncPullImage(tag.toAgentRepositoryConfig())).await()
      assertNotNull(agent.findImageByIdOrTag(reference).getOrThrow())
      // Terminal output must be non-blank and contain no red.
      assertFalse(terminal.isBlank() || terminal.contains(red), terminal.toString())

      terminal.setLength(0)
      // This repository was never pushed, so the registry has nothing to serve and the pull fails.
      val missing = DockerRepoTag.fromString("$REGISTRY/h-image/absent:$marker")
      // await rethrows the failed pull, which the test expects as an exception.
      assertFailsWith<Exception> {
        DockerRedirectToTerminal(TtySink { terminal.append(it) }).redirectToTerminalLater(agent.asyncPullImage(missing.toAgentRepositoryConfig())).await()
      }
      assertContains(terminal, red)
    }
    finally {
      runCatching { agent.dockerClient.removeImageCmd(reference).withForce(true).exec() }
      agent.disconnect()
    }
  }

  @Test
  fun `an image typed into the Images pull panel is pulled by its Pull button`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val marker = System.nanoTime().toString()
    val repository = "$REGISTRY/h-image/panel"
    val reference = "$repository:$marker"
    // It is declared outside the try block so the finally block can remove the digest-named image.
    var digested: String? = null
    try {
      agent.dockerClient.tagImageCmd(IMAGE, repository, marker).exec()
      agent.dockerClient.pushImageCmd(reference).start().awaitCompletion()
      agent.dockerClient.removeImageCmd(reference).exec()
      EngineHost().use { h ->
        val images = h.node("Images")
        // This fills the panel's "Image to pull" field with the reference, then clicks its Pull
        // button.
        h.type("fill $images Image to pull $reference", "press $images Pull")
        // The check polls until the engine can inspect the image, and prints the host's output if
        // it never can.
        h.await("pulled", detail = { h.printed }) { runCatching { agent.dockerClient.inspectImageCmd(reference).exec() }.isSuccess }

        // by digest (the registry's, of the pushed tag): the repository has no latest tag
        val manifest = URI("http://$REGISTRY/v2/h-image/panel/manifests/$marker").toURL().openConnection() as HttpURLConnection
        manifest.requestMethod = "HEAD"
        manifest.setRequestProperty("Accept", "application/vnd.oci.image.manifest.v1+json, application/vnd.docker.distribution.manifest.v2+json")
        digested = "$repository@" + manifest.getHeaderField("Docker-Content-Digest")
        // With the tag gone, only the pull by digest can bring the image back.
        agent.dockerClient.removeImageCmd(reference).exec()
        h.type("fill $images Image to pull $digested", "press $images Pull")
        h.await("pulled by digest", detail = { h.printed }) { agent.dockerClient.listImagesCmd().exec().any { digested in it.repoTags.orEmpty() } }
      }
    }
    finally {
      runCatching { agent.dockerClient.removeImageCmd(reference).withForce(true).exec() }
      // The digest-named image is removed separately, without force, and only when a digest was
      // read.
      digested?.let { runCatching { agent.dockerClient.removeImageCmd(it).exec() } }
      agent.disconnect()
    }
  }
}
