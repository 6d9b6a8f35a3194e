package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.deploy.DevcontainerInServiceViewBuilder
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommand
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Timeout

@Timeout(180)
class DevcontainerFromGitInServiceViewTest {
  /** I2 and I3: a dev container from a git repository (cloned into a volume) built in the Services tree, where it shows when built. */
  @Test
  fun `build a dev container from a git repository in the Services tree`() {
    val dir = Files.createTempDirectory("h-devc2-i2")
    val repo = dir.resolve("repo-${System.nanoTime()}").createDirectories()
    repo.resolve("README").writeText("from git\n")
    repo.resolve(".devcontainer").createDirectories().resolve("devcontainer.json")
      .writeText("""{"image": "${TestEngine.IMAGE}", "waitFor": "postCreateCommand", "postCreateCommand": "cp README /tmp/readme-copy"}""")
    for (args in listOf(listOf("init", "-q", "-b", "main"), listOf("add", "."), listOf("-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-qm", "init"))) {
      assertEquals(0, ProcessBuilder(listOf("git") + args).directory(repo.toFile()).start().waitFor())
    }
    val buffer = ByteArrayOutputStream()
    val out = PrintStream(buffer, true)
    val agent = runBlocking { TestEngine.connect() }
    val host = ConsoleHost(dir, dir.resolve("config"), out, unitTestMode = true)
    ConsoleIO.out = out
    AdvancedSettings.setBoolean("open.devcontainer.projects.natively", true)
    var containerId: String? = null
    try {
      val manager = RemoteServersManager.getInstance()
      val server = manager.createServer(DockerCloudType.getInstance(), "Engine").also { it.configuration.apiUrl = TestEngine.dockerHost }
      manager.addServer(server)
      @Suppress("UNCHECKED_CAST")
      val context = DevcontainerDeployContext.create(server as RemoteServer<DockerCloudConfiguration>)
      context.gitData = DevcontainerBuildStrategy.GitData(repo.toString(), "main")
      val result = DevcontainerInServiceViewBuilder.build(host.project, context)
      val container = runBlocking { withTimeout(150_000) { result.containerPromise.await() } }
      containerId = container.containerId
      assertEquals("from git", runBlocking { container.execCommand("cat", "/tmp/readme-copy").await() }.stdOut.first())
      val mark = buffer.size()
      host.execute("services")
      assertTrue(container.presentableName!!.removePrefix("/") in buffer.toString().substring(mark), buffer.toString().substring(mark))
    }
    finally {
      AdvancedSettings.setBoolean("open.devcontainer.projects.natively", false)
      // the container, then the sources volume it was given (named after this repository)
      containerId?.let { id ->
        val volumes = runCatching { agent.dockerClient.inspectContainerCmd(id).exec().mounts.orEmpty().mapNotNull { it.name } }.getOrDefault(emptyList())
        runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
        volumes.filter { it.startsWith("jb_devcontainer_sources_") }.forEach { runCatching { agent.dockerClient.removeVolumeCmd(it).exec() } }
      }
      ConsoleIO.out = System.out
      host.dispose()
      runBlocking { agent.disconnect() }
      dir.toFile().deleteRecursively()
    }
  }
}
