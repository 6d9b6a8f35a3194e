package com.intellij.docker.ijent

import com.intellij.clouds.docker.gateway.DevcontainerHost
import com.intellij.docker.agent.TestEngine
import com.intellij.openapi.options.advanced.AdvancedSettings
import host.ConsoleIO
import java.io.BufferedReader
import java.io.StringReader
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Timeout

@Timeout(180)
class DevcontainerPortForwardingTest {
  /**
   * I4 and I8: a dev container opened as a project (the connector's native mode) has its files under the project's
   * path and its devcontainer.json's `forwardPorts` served on loopback through its agent, the dashboard of that
   * project lists them, and closing the project stops the container.
   * The stand-in agent is a JVM program: the container gets this machine's JDK and class path mounted read-only.
   */
  @Test
  fun `a dev container's files are read under its project path, its forwarded port is reachable on loopback and listed in its dashboard, it stops on close`() {
    // A free port is found by binding port 0 and released, so httpd in the container can take it.
    val port = ServerSocket(0).use { it.localPort }
    val root = System.getProperty("project.root")
    val dir = Files.createTempDirectory("ports10-i4")
    dir.resolve(".devcontainer").createDirectories().apply {
      // busybox --install provides httpd; the index page's content is checked below.
      resolve("Dockerfile").writeText("FROM ${TestEngine.IMAGE}\nRUN /bin/busybox --install -s /bin && mkdir /www && echo ports10 > /www/index.html\n")
      // The port is forwarded and httpd serves /www on it once the container starts.
      resolve("devcontainer.json").writeText("""{"name": "ports10-i4", "build": {"dockerfile": "Dockerfile"}, "forwardPorts": [$port],
        ${DevcontainerHost.agentConfig()}, "postStartCommand": "httpd -p $port -h /www"}""")
    }
    System.setProperty("ijent.provided.at", Path(root, "stubs", "ijent").toString())
    // Reset in finally so other tests open dev containers the default way.
    AdvancedSettings.setBoolean("open.devcontainer.projects.natively", true)
    try {
      DevcontainerHost(dir).use { h ->
        ConsoleIO.input = BufferedReader(StringReader("\n\n\n${dir.resolve(".devcontainer/devcontainer.json")}\nnext\n" + "wait 3\n".repeat(40)))
        h.host.execute("connector 1")
        fun page() = runCatching { URI("http://127.0.0.1:$port/").toURL().readText() }.getOrNull()
        // 60 s in nanoseconds.
        val deadline = System.nanoTime() + 60_000_000_000
        // Lets the host work for 0.5 s between polls instead of sleeping.
        while (page() == null && System.nanoTime() < deadline) h.host.execute("wait 0.5")
        // On failure the host's output is shown.
        assertEquals("ports10\n", page(), h.buffer.toString())
        // the project's path routes to the container: a file that only the container holds is read through its agent
        val projectPath = Regex("""\[open project] (\S+)""").find(h.buffer.toString())!!.groupValues[1]
        // /www exists only in the container, so reading it proves that paths under the project
        // path reach the container.
        assertEquals("ports10\n", Files.readString(Path("$projectPath/../../www/index.html")))

        h.host.execute("project 2")
        // Only output after this mark is matched, so the dashboard's own listing is checked.
        val mark = h.buffer.size()
        h.host.execute("action DevcontainerDashboardAction")
        assertContains(h.buffer.toString().substring(mark), Regex("""\[Ports]\s+Service\s+Forwarded port\s+Link\s+$port\s+http://localhost:$port"""))

        // closing the project (the host quits) stops the container
        h.host.dispose()
        // The container is stopped, not removed, so it still lists as exited.
        assertEquals(listOf("exited"), h.containers().map { it.state })
      }
    }
    finally {
      AdvancedSettings.setBoolean("open.devcontainer.projects.natively", false)
      System.clearProperty("ijent.provided.at")
    }
  }
}
