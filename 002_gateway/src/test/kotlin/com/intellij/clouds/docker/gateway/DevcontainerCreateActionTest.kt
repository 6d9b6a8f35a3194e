package com.intellij.clouds.docker.gateway

import com.intellij.docker.DockerCloudType
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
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
    val buffer = ByteArrayOutputStream()
    val out = PrintStream(buffer, true)
    val agent = runBlocking { TestEngine.connect() }
    val host = ConsoleHost(dir, dir.resolve("config"), out, unitTestMode = true)
    ConsoleIO.out = out
    AdvancedSettings.setBoolean("open.devcontainer.projects.natively", true)
    try {
      val manager = RemoteServersManager.getInstance()
      // Podman's CLI as the connection's docker CLI: image builds need `buildx build`
      manager.addServer(manager.createServer(DockerCloudType.getInstance(), "Engine").also {
        it.configuration.apiUrl = TestEngine.dockerHost
        it.configuration.autoDetectExePaths = false
        it.configuration.dockerExePath = "podman"
      })
      host.execute("file-action .devcontainer/devcontainer.json Docker.Devcontainer.CreateWithMountedSources")
      val deadline = System.nanoTime() + 150_000_000_000
      while (!dir.resolve("created.txt").exists()) {
        if (System.nanoTime() > deadline) fail("No dev container built:\n$buffer")
        host.execute("wait 0.5")
      }
      assertEquals("created", dir.resolve("created.txt").readText().trim())
      val container = agent.dockerClient.listContainersCmd().withShowAll(true)
        .withLabelFilter(mapOf(Devcontainer.WORKSPACE_PATH_LABEL to "/workspaces/${dir.fileName}")).exec().single()
      val containerName = container.names.first().removePrefix("/")
      while (true) {
        val mark = buffer.size()
        host.execute("services")
        if (containerName in buffer.toString().substring(mark)) break
        if (System.nanoTime() > deadline) fail("No $containerName in the Services tree:\n${buffer.toString().substring(mark)}")
        host.execute("wait 0.3")
      }
    }
    finally {
      AdvancedSettings.setBoolean("open.devcontainer.projects.natively", false)
      // the container, then the image built for it
      agent.dockerClient.listContainersCmd().withShowAll(true).withLabelFilter(mapOf(Devcontainer.WORKSPACE_PATH_LABEL to "/workspaces/${dir.fileName}")).exec()
        .forEach {
          runCatching { agent.dockerClient.removeContainerCmd(it.id).withForce(true).exec() }
          // by its own tag only (untagged, not forced): the base image must stay
          it.image?.takeIf { image -> "jb-devcontainer" in image }?.let { image -> runCatching { agent.dockerClient.removeImageCmd(image).exec() } }
        }
      ConsoleIO.out = System.out
      host.dispose()
      runBlocking { agent.disconnect() }
      dir.toFile().deleteRecursively()
    }
  }
}
