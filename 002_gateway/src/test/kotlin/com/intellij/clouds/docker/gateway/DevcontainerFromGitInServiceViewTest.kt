/*
 * Two end-to-end tests against the test engine. The first builds from a local git repository
 * through DevcontainerInServiceViewBuilder and checks the container's contents and its place in
 * the Services tree. The second drives the Dev Containers node with scripted dialog input, counts
 * thin-client connections in the captured output, then connects again from the recent list. Each
 * test removes what it made during its cleanup.
 */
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
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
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
    // The identity is passed with -c so the commit works without any git config on the machine;
    // each command must exit with 0.
    for (args in listOf(listOf("init", "-q", "-b", "main"), listOf("add", "."), listOf("-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-qm", "init"))) {
      assertEquals(0, ProcessBuilder(listOf("git") + args).directory(repo.toFile()).start().waitFor())
    }
    val buffer = ByteArrayOutputStream()
    val out = PrintStream(buffer, true)
    val agent = runBlocking { TestEngine.connect() }
    val host = ConsoleHost(dir, dir.resolve("config"), out, unitTestMode = true)
    // Routes the console's output into buffer so Services dumps can be searched; finally restores
    // System.out.
    ConsoleIO.out = out
    AdvancedSettings.setBoolean("open.devcontainer.projects.natively", true)
    // Stays null until a container exists, so cleanup has nothing to remove when the build fails.
    var containerId: String? = null
    try {
      val manager = RemoteServersManager.getInstance()
      val server = manager.createServer(DockerCloudType.getInstance(), "Engine").also { it.configuration.apiUrl = TestEngine.dockerHost }
      manager.addServer(server)
      @Suppress("UNCHECKED_CAST")
      val context = DevcontainerDeployContext.create(server as RemoteServer<DockerCloudConfiguration>)
      // The repository URL is a local path and the branch is the one created by git init above.
      context.gitData = DevcontainerBuildStrategy.GitData(repo.toString(), "main")
      val result = DevcontainerInServiceViewBuilder.build(host.project, context)
      // Waits at most 150 seconds for the build.
      val container = runBlocking { withTimeout(150_000) { result.containerPromise.await() } }
      containerId = container.containerId
      // The copied README shows the repository was cloned into the workspace and postCreateCommand
      // ran there.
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
        // Volume names were read just above, before this removal; each step is wrapped in
        // runCatching so one failure does not stop the rest of the cleanup.
        runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
        // Only volumes with this prefix are removed.
        volumes.filter { it.startsWith("jb_devcontainer_sources_") }.forEach { runCatching { agent.dockerClient.removeVolumeCmd(it).exec() } }
      }
      ConsoleIO.out = System.out
      host.dispose()
      runBlocking { agent.disconnect() }
      dir.toFile().deleteRecursively()
    }
  }

  /**
   * I3 from the Dev Containers node: Create Dev Container's set-up, the build, then the backend installed in the container
   * is chosen in its dialog and connected; the node's Recent Dev Containers connects to it again.
   */
  @Test
  fun `create a dev container from the Dev Containers node, choose its backend and connect, then again from the recent ones`() {
    val dir = Files.createTempDirectory("t19-i3")
    DevcontainerHost.writeWithBackend(dir, "t19-i3")
    DevcontainerHost(dir).use { h ->
      fun node(): String {
        // Up to 20 services dumps half a second apart; the row number of the Dev Containers node
        // is taken from the newest dump only.
        repeat(20) {
          val mark = h.buffer.size()
          h.host.execute("services")
          Regex("""(\d+)\. Dev Containers""").find(h.buffer.toString().substring(mark))?.let { return it.groupValues[1] }
          h.host.execute("wait 0.5")
        }
        fail("No Dev Containers node:\n${h.buffer}")
      }
      // Counts the thin-client lines: a text holding two of them splits into three pieces, giving
      // 2.
      fun connections() = h.buffer.toString().split("[thin client] IU-243.1 on /workspaces/${dir.fileName}").size - 1
      h.host.execute("services")
      h.host.execute("action Docker.RemoteServers.Connect 1")
      // the set-up dialog's fields (connection, local or git, devcontainer.json) and Build Container, then the backend dialog's choice
      ConsoleIO.input = BufferedReader(StringReader("\n\n\n\nnext\n\n\n"))
      h.host.execute("press ${node()} Create Dev Container")
      // Up to 120 half-second waits, which stop early once a connection appears.
      repeat(120) { if (connections() == 0) h.host.execute("wait 0.5") }
      assertEquals(1, connections(), h.buffer.toString())

      h.host.execute("press ${node()} Recent Dev Containers")
      h.host.execute("wait 2")
      val mark = h.buffer.size()
      h.host.execute("popup")
      val name = h.containers().single().names.first().removePrefix("/")
      // The row is found in the popup output after mark by the container's name with its Engine
      // connection; with no match the test fails showing that output.
      val row = Regex("""(\d+)\. $name \(Engine\)""").find(h.buffer.toString().substring(mark))?.groupValues?.get(1) ?: fail(h.buffer.toString().substring(mark))
      h.host.execute("popup $row")
      // Waits up to 30 seconds for the second connection.
      repeat(60) { if (connections() == 1) h.host.execute("wait 0.5") }
      assertEquals(2, connections(), h.buffer.toString())
    }
  }
}
