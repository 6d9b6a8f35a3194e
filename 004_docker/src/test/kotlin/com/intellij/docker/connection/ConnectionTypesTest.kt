/*
 * Checks that the connection types registered by the plug-in build agent and CLI settings that
 * reach a test engine, and that their editors' connection tests show executable versions. One
 * console host is created before all tests and disposed after them; a shared coroutine scope
 * serves the editors. testConnection runs an editor's test on the EDT, waits up to a minute for
 * its callback, and then reads the hint that the executable field shows. assertReachesEngine pings
 * the engine through an agent and always disconnects it. Further cases cover an older dockerd, a
 * podman wrapper, a TLS-enabled TCP configuration, the settings page driven by scripted answers,
 * and a socket that nobody serves.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.createEnvVars
import com.intellij.docker.createAgent
import com.intellij.docker.ui.components.JBTextFieldWithHint
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import host.ConsoleHost
import host.ConsoleIO
import java.io.BufferedReader
import java.io.StringReader
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A3/A4: connection types from the plug-in's registrations build agent configs that reach the engine; their editors' test shows CLI versions. */
@Timeout(120)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConnectionTypesTest {
  /**
   * One temporary folder serves the whole class; it holds the host's config, the podman wrapper,
   * the certificate folder and the absent socket.
   */
  private val dir = Files.createTempDirectory("connectionTypes")
  private lateinit var host: ConsoleHost
  /**
   * Cancelled in stop, after all tests, so editors' background work does not outlive the class.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @BeforeAll
  fun start() {
    host = ConsoleHost(dir, dir.resolve("config"), PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
  }

  @AfterAll
  fun stop() {
    scope.cancel()
    host.dispose()
    dir.toFile().deleteRecursively()
  }

  /**
   * Fails with the id in the message when no configurator with that id is registered.
   */
  private fun configurator(id: String) = DockerConnectionConfigurator.findById(id) ?: error("$id is not registered")

  /** Runs an editor's connection test on the EDT and returns the hint its executable field shows after it. */
  private suspend fun testConnection(start: ((Result<Unit>) -> Unit) -> Unit, field: TextFieldWithBrowseButton): String {
    // The editor's test calls back with a Result, which completes this deferred.
    val done = CompletableDeferred<Result<Unit>>()
    // invokeAndWait only starts the test on the EDT; the callback may arrive later, so the code
    // awaits it separately.
    EventQueue.invokeAndWait { start { done.complete(it) } }
    // Gives up after 60 seconds, and getOrThrow rethrows a failed test's exception.
    withTimeout(60_000) { done.await() }.getOrThrow()
    var hint: String? = null
    // The field is a Swing component, so its hint is read on the EDT.
    EventQueue.invokeAndWait { hint = (field.textField as JBTextFieldWithHint).hint }
    return hint.orEmpty()
  }

  private suspend fun assertReachesEngine(config: DockerCloudConfiguration) {
    val agent = config.createAgent()
    try {
      agent.dockerClient.pingCmd().exec()
      // A successful ping alone is not taken as enough; the engine must also report a non-blank
      // version.
      assertTrue(agent.dockerClient.versionCmd().exec().version.isNotBlank())
    }
    finally {
      agent.disconnect()
    }
  }

  @Test
  fun `the default socket connection reaches the engine and its test shows the docker and compose versions`() = runBlocking<Unit> {
    val config = DockerCloudConfiguration().apply {
      customConfiguratorId = DockerDefaultConnectionConfigurator.ID
      apiUrl = TestEngine.dockerHost
    }
    assertIs<DockerDefaultConnectionConfigurator>(configurator(DockerDefaultConnectionConfigurator.ID))
    assertReachesEngine(config)

    val editor = DockerConnectionConfigurator.DockerContributedExecutableEditor(null, scope) {}
    val dockerVersion = testConnection({ editor.testConnectionOn(config, it) }, editor.myDockerPath)
    // The Docker hint must begin with a major.minor number.
    assertTrue(Regex("""^\d+\.\d+""").containsMatchIn(dockerVersion), dockerVersion)
    var composeVersion = ""
    // The same connection test fills the compose hint, so it is read directly and only needs to
    // contain a major.minor number somewhere.
    EventQueue.invokeAndWait { composeVersion = (editor.myDockerComposePath.textField as JBTextFieldWithHint).hint.orEmpty() }
    assertTrue(Regex("""\d+\.\d+""").containsMatchIn(composeVersion), composeVersion)
  }

  @Test
  fun `a default socket connection to Debian's dockerd, older than the newest API, connects at its API version and lists its containers`() = runBlocking<Unit> {
    // Returns the exit code of a docker command aimed at TestEngine.dockerdHost.
    fun docker(vararg args: String) = ProcessBuilder(listOf("docker", "-H", TestEngine.dockerdHost) + args).redirectErrorStream(true).start().waitFor()
    val name = "dockerd-test-${System.nanoTime()}"
    assertEquals(0, docker("run", "-d", "--name", name, TestEngine.IMAGE, "sleep", "600"))
    try {
      val agent = DockerCloudConfiguration().apply {
        customConfiguratorId = DockerDefaultConnectionConfigurator.ID
        apiUrl = TestEngine.dockerdHost
      }.createAgent()
      try {
        // The agent must use the engine's API version, 1.41, rather than a newer one.
        assertEquals("1.41", agent.dockerClient.versionCmd().exec().apiVersion)
        // Container names are listed with a leading slash, as the engine reports them.
        assertTrue(agent.obtainContainers().getOrThrow().any { it.containerName == "/$name" })
      }
      finally {
        agent.disconnect()
      }
    }
    finally {
      docker("rm", "-f", name)
    }
  }

  @Test
  fun `the connections page prints the executables' versions and the status of its connection test`() {
    val printed = ByteArrayOutputStream()
    ConsoleIO.out = PrintStream(printed, true)
    // a new connection on the default socket, its executables shown; the list is left without saving
    val answers = ArrayDeque(listOf("add", "", "n"))
    ConsoleIO.input = object : BufferedReader(StringReader("")) {
      // Once the scripted answers run out, it answers "cancel" at the "ok | cancel: " prompt and
      // an empty line otherwise, so the page can never wait forever.
      override fun readLine(): String = answers.removeFirstOrNull() ?: if (printed.toString().endsWith("ok | cancel: ")) "cancel" else ""
    }
    try {
      host.execute("settings DockerConnectionsListConfigurable")
    }
    finally {
      // Clears the scripted reader so it cannot answer prompts in later tests.
      ConsoleIO.input = null
    }
    // The version must appear on the indented line right after the "Docker executable:" heading.
    assertTrue(Regex("""Docker executable:\n  \d+\.\d+""").containsMatchIn(printed.toString()), printed.toString())
    assertContains(printed.toString(), "Connection successful")
  }

  @Test
  fun `the podman connection reaches the engine through its podman and its test shows the podman version`() = runBlocking<Unit> {
    // the podman executable the user picks: one whose service is the test engine
    val podman = dir.resolve("podman")
    // The wrapper sets CONTAINER_HOST to the test engine and passes all arguments to the real
    // podman.
    Files.writeString(podman, "#!/bin/sh\nCONTAINER_HOST='${TestEngine.dockerHost}' exec podman \"$@\"\n")
    // Without the executable bit the wrapper could not be run.
    podman.toFile().setExecutable(true)
    val config = DockerCloudConfiguration().apply {
      customConfiguratorId = PodmanConnectionConfigurator.ID
      // The !! fails at once if the configuration has no contributed data map.
      contributedData!![PODMAN_EXECUTABLE] = podman.toString()
    }
    assertIs<PodmanConnectionConfigurator>(configurator(PodmanConnectionConfigurator.ID))
    assertReachesEngine(config)

    val editor = PodmanConnectionExecutableEditor(scope, podman.toString()) {}
    val version = testConnection({ editor.testConnectionOn(config, it) }, editor.podmanPath)
    // The whole hint must be exactly major.minor.patch.
    assertTrue(Regex("""^\d+\.\d+\.\d+$""").matches(version), version)
  }

  @Test
  fun `a TCP connection with a TLS folder gives the agent and the CLI that folder with verification on`() = runBlocking<Unit> {
    val certs = Files.createDirectory(dir.resolve("certs")).toString()
    // No configurator id is set, so the URL and the certificate folder alone decide which type is
    // selected.
    val config = DockerCloudConfiguration().apply { apiUrl = "tcp://127.0.0.1:2376"; certificatesPath = certs }
    // an unlabelled configuration with a URL and a TLS folder is a TCP one, not the default socket
    assertTrue(configurator(DockerTcpConnectionConfigurator.ID).isShouldBeSelected(config))
    assertTrue(!configurator(DockerDefaultConnectionConfigurator.ID).isShouldBeSelected(config))
    config.customConfiguratorId = DockerTcpConnectionConfigurator.ID
    val agentConfig = config.createConnectionConfig()
    // The agent gets the URL and the certificate folder unchanged.
    assertEquals("tcp://127.0.0.1:2376" to certs, agentConfig.dockerHost to agentConfig.certificatesPath)
    // The CLI gets the same host and folder, with DOCKER_TLS_VERIFY set to "1".
    assertEquals(mapOf("DOCKER_HOST" to "tcp://127.0.0.1:2376", "DOCKER_CERT_PATH" to certs, "DOCKER_TLS_VERIFY" to "1"),
                 createEnvVars(config.cliConnectionHint))
  }

  @Test
  fun `a default connection to a socket nobody serves fails to connect`() = runBlocking<Unit> {
    val config = DockerCloudConfiguration().apply {
      customConfiguratorId = DockerDefaultConnectionConfigurator.ID
      // A socket path in the temporary folder that no process listens on.
      apiUrl = "unix://${dir.resolve("absent.sock")}"
    }
    // A failure in either createAgent or the ping satisfies the assertion, and the agent is
    // disconnected if it was created.
    assertFailsWith<Exception> {
      val agent = config.createAgent()
      try { agent.dockerClient.pingCmd().exec() } finally { agent.disconnect() }
    }
  }
}
