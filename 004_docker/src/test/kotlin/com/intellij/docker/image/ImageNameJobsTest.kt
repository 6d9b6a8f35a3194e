/*
 * Exercises Dockerfile image-name features in the console host against the test engine and a
 * loopback registry: completion after FROM, and the pull intention with one or two connections.
 * Images are made by tagging the engine's image, pushing it to the registry and removing the local
 * copy, so a pull has work to do. Each test undoes what it adds in finally blocks and detects the
 * pull by polling the docker CLI.
 */
package com.intellij.docker.image

import com.intellij.docker.DockerCloudType
import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.TestEngine.IMAGE
import com.intellij.docker.agent.TestEngine.REGISTRY
import com.intellij.docker.agent.cli.run
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.view.registry.DockerGitlabRegistryProvider
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleIO
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** D7 and D8 from the console host, on a Dockerfile whose FROM lines name images of the engine and of the loopback registry. */
@Timeout(120)
class ImageNameJobsTest {
  /**
   * Runs the local docker CLI with the given arguments and returns the output as the lambda maps
   * it, which may be null; the pushes assert it isn't.
   */
  private fun docker(vararg args: String) = runBlocking { TestEngine.LocalDockerCli().run(*args) { it } }

  /** Pushes the engine's image to the loopback registry as [name] and removes it locally. */
  private fun pushed(name: String) {
    assertNotNull(docker("tag", IMAGE, name))
    assertNotNull(docker("push", name))
    // Its result is not checked; afterwards the image exists only in the registry.
    docker("rmi", name)
  }

  private fun EngineHost.dockerfile(text: String) = Files.writeString(Path.of(host.project.basePath!!, "Dockerfile"), text)

  @Test
  fun `D7 completion at FROM offers local images, the configured registry's repositories and their tags`() {
    pushed("$REGISTRY/search5/d7:1")
    val registry = DockerRegistryConfiguration().withName("loopback").apply {
      registryProviderId = DockerGitlabRegistryProvider().id
      address = REGISTRY
    }
    EngineHost().use { h ->
      h.dockerfile("FROM localhost/busy\nFROM search5/d7\nFROM search5/d7:\n")
      // Added inside the host block and removed in finally, so later tests see no extra registry.
      DockerRegistryManager.getInstance().addRegistry(registry)
      try {
        assertContains(h.type("open Dockerfile", "caret 1 20", "complete"), "Completion: localhost/busybox")
        // The expected newline makes this an exact item, not a longer name that only starts with
        // it.
        assertContains(h.type("caret 2 16", "complete"), "Completion: search5/d7\n")
        assertContains(h.type("caret 3 17", "complete"), "Completion: search5/d7:1\n")
      }
      finally {
        DockerRegistryManager.getInstance().removeRegistry(registry)
      }
    }
  }

  @Test
  fun `D8 the pull intention on an image name pulls it into the connection`() {
    val image = "$REGISTRY/search5/d8:1"
    pushed(image)
    try {
      EngineHost().use { h ->
        h.dockerfile("FROM $image\n")
        // Column 8 lands inside the image name, three characters after "FROM ".
        assertContains(h.type("open Dockerfile", "caret 1 8", "intentions"), "1. Pull Docker image")
        h.type("intentions 1")
        // Done once docker images -q prints a non-empty id for the tag.
        h.await("image pulled") { docker("images", "-q", image)?.isNotEmpty() == true }
      }
    }
    finally {
      docker("rmi", image)
    }
  }

  @Test
  fun `D8 with two connections the pull intention asks which one to pull into`() {
    val image = "$REGISTRY/search5/d8-two:1"
    pushed(image)
    try {
      EngineHost().use { h ->
        val manager = RemoteServersManager.getInstance()
        // A second connection to the same engine address, so the intention has two targets and
        // asks which to use.
        manager.addServer(manager.createServer(DockerCloudType.getInstance(), "Second").also { it.configuration.apiUrl = TestEngine.dockerHost })
        h.dockerfile("FROM $image\n")
        // Answer 2 picks "Second" from the numbered choice the intention prints.
        ConsoleIO.input = "2\n".reader().buffered()
        assertContains(h.type("open Dockerfile", "caret 1 8", "intentions 1"), "2. Second")
        h.await("image pulled") { docker("images", "-q", image)?.isNotEmpty() == true }
      }
    }
    finally {
      // Cleared so a leftover answer isn't read by a later test.
      ConsoleIO.input = null
      docker("rmi", image)
    }
  }
}
