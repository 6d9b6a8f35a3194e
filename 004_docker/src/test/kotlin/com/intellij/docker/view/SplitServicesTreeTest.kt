/*
 * Tests the split-mode services tree by typing commands into a console host and reading back what
 * it prints into one shared byte buffer. Each test instance gets its own temp config directory, a
 * connection to the test engine and a uniquely named container that is created but never started.
 * connectedSplitTree registers a connection, turns split mode on and connects it, and must run
 * before node numbers are looked up. servicesUntil polls the printed tree because the back end
 * fills the twins in the background. cleanUp resets the shared registry flag and filter, and
 * removes the container.
 */
package com.intellij.docker.view

import com.intellij.docker.DockerCloudType
import com.intellij.docker.agent.TestEngine
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** B1 in split mode, B2 and B3 through the console host: the front-end twins' tree, its filter and a node's details. */
@Timeout(180)
class SplitServicesTreeTest {
  /**
   * Output of every command and dialog collects here, and run returns only the part a single
   * command added.
   */
  private val out = ByteArrayOutputStream()
  private val dir = Files.createTempDirectory("splitTree")
  private val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(out, true), unitTestMode = true)
  private val engine = runBlocking { TestEngine.connect() }
  private val client = engine.dockerClient
  private val name = "h-split-${System.nanoTime()}"
  /**
   * The container is never started, so B1 expects "[Stopped]" and B2's filter hides it.
   */
  private val containerId = client.createContainerCmd(TestEngine.IMAGE).withName(name).exec().id

  init {
    // Dialogs print through ConsoleIO.out, so pointing it at the same buffer makes their text part
    // of what run returns.
    ConsoleIO.out = PrintStream(out, true)
  }

  /** Runs a command and returns what it printed. */
  private fun run(command: String): String {
    // This is the offset before the command: with 500 bytes already buffered and 40 printed, bytes
    // 500 to 539 are returned.
    val start = out.size()
    host.execute(command)
    return out.toByteArray().let { String(it, start, it.size - start) }
  }

  /** Prints the tree until [ready] holds for it (the back end fills the twins in the background). */
  private fun servicesUntil(ready: (String) -> Boolean): String {
    // Sixty tries with half-second waits allow about 30 seconds, plus command time, before the
    // test fails with the whole buffer.
    repeat(60) {
      val tree = run("services")
      if (ready(tree)) return tree
      run("wait 0.5")
    }
    fail("Services tree never became as expected:\n$out")
  }

  /**
   * The pattern matches the printed node number before the escaped text, so "3. split-engine
   * [Connected]" gives 3; the first match wins.
   */
  private fun nodeNumber(tree: String, text: String): Int =
    Regex("""(\d+)\. ${Regex.escape(text)}\b""").find(tree)?.groupValues?.get(1)?.toInt() ?: fail("No node $text in\n$tree")

  /** Adds a connection to the engine, switches to split mode and connects the connection's twin. */
  private fun connectedSplitTree(): String {
    val servers = RemoteServersManager.getInstance()
    servers.addServer(servers.createServer(DockerCloudType.getInstance(), "split-engine").apply {
      configuration.customConfiguratorId = null
      configuration.apiUrl = TestEngine.dockerHost
    })
    // Split mode goes on only after the server is added, and the tree is then polled until the
    // connection's twin appears.
    run("registry docker.split.service.view true")
    val tree = servicesUntil { "split-engine" in it }
    run("action Docker.RemoteServers.Connect ${nodeNumber(tree, "split-engine")}")
    // The container's name shows up only once the connected twin has loaded its groups.
    return servicesUntil { name in it }
  }

  @AfterTest
  fun cleanUp() {
    // Both settings outlive a test, so they are reset to non-split mode with stopped containers
    // shown.
    Registry.get("docker.split.service.view").setValue(false)
    DockerTreeFilter.getInstance().setStoppedContainersHidden(false)
    // A failing removal is swallowed, so the engine is still disconnected and the host disposed.
    runCatching { client.removeContainerCmd(containerId).withForce(true).exec() }
    engine.disconnect()
    host.dispose()
  }

  @Test
  fun `B1 split mode shows the connection, its groups and a container through the front-end twins`() {
    val tree = connectedSplitTree()
    assertContains(tree, "split-engine  [Connected]")
    for (group in listOf("Containers", "Images", "Networks", "Volumes")) assertContains(tree, ". $group")
    assertContains(tree, "$name  [Stopped]")
  }

  @Test
  fun `B2 hiding stopped containers removes the stopped container from the tree, and is saved`() {
    connectedSplitTree()
    // The action toggles the filter; the second call below turns it back off.
    run("action Docker.TreeFilter.HideStoppedContainers")
    servicesUntil { name !in it }
    // Saving writes the filter state to the options file that the next line reads.
    run("save")
    assertContains(Files.readString(dir.resolve("config/options/DockerTreeFilter.json")), "\"stoppedContainersHidden\" : true")
    run("action Docker.TreeFilter.HideStoppedContainers")
    servicesUntil { name in it }
  }

  @Test
  fun `B3 details of a container node show its dashboard from the back end`() {
    val tree = connectedSplitTree()
    val details = run("details ${nodeNumber(tree, name)}")
    assertContains(details, "[tab] ", message = details)
    assertContains(details, name, message = details)
    assertFalse("(no details)" in details, details)
  }

  @Test
  fun `B3 a container's Log tab shows its log in split mode`() {
    // The container runs a single echo of a unique marker, so its log holds exactly that line.
    val logged = client.createContainerCmd(TestEngine.IMAGE).withName("$name-log").withCmd("/bin/busybox", "echo", "split-log-$name").exec().id
    try {
      client.startContainerCmd(logged).exec()
      val tree = connectedSplitTree()
      val details = run("details ${nodeNumber(tree, "$name-log")} Log")
      assertFalse("No tab" in details, details)
      // The log arrives asynchronously, so the whole buffer is checked up to 20 times, half a
      // second apart.
      repeat(20) { if ("split-log-$name" !in out.toString()) run("wait 0.5") }
      assertContains(out.toString(), "split-log-$name")
    }
    finally {
      runCatching { client.removeContainerCmd(logged).withForce(true).exec() }
    }
  }
}
