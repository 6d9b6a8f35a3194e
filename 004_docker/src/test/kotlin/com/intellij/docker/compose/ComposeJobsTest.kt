/*
 * Drives a compose project from a console host's Services tree. The project is started with
 * docker-compose outside the host before the host exists. The host reads a server configuration
 * written into its config folder, then connects to the engine through the tree. All host output
 * goes into one buffer: cmd returns only the bytes a command added, node turns a tree line into
 * its number, and until polls a condition every half second for up to a minute. Container state is
 * read independently through docker ps (states) and docker inspect (startedAt). This lets each
 * tree action be confirmed on the engine rather than from the host's own view.
 */
package com.intellij.docker.compose

import com.intellij.docker.agent.TestEngine
import com.intellij.docker.view.DockerTreeFilter
import com.intellij.execution.services.ServiceViewManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.Timeout

/** F1-F3 from the console host: a compose project brought up outside the host, seen, navigated to and driven from the Services tree. */
@Timeout(300)
class ComposeJobsTest {
  private val dir: Path = createTempDirectory("hcjobs")
  /**
   * Matches the compose project name, which is taken from the folder's name in lowercase.
   */
  private val projectName = dir.fileName.toString().lowercase()
  /**
   * Collects every line the host prints across the test; cmd slices it by offset, and until dumps
   * it on timeout.
   */
  private val buffer = ByteArrayOutputStream()
  /**
   * lateinit because the host is created only after the app is up, which is why cleanUp checks
   * isInitialized.
   */
  private lateinit var host: ConsoleHost

  private fun compose(vararg args: String): String {
    val process = ProcessBuilder(listOf("docker-compose") + args).directory(dir.toFile()).redirectErrorStream(true)
      .apply { environment()["DOCKER_HOST"] = TestEngine.dockerHost }.start()
    val output = process.inputStream.bufferedReader().readText()
    // Fails with the command's output when it exits non-zero or does not finish within 120
    // seconds.
    check(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0) { output }
    return output
  }

  /** The project's containers by name: Up or Exit (engine hiccups while containers come and go read as no answer). */
  private fun states(): Map<String, String>? = runCatching {
    // runCatching with getOrNull turns a failed check or a timeout into null, and callers compare
    // with ==, so null never counts as a match.
    val process = ProcessBuilder("docker", "ps", "-a", "--filter", "label=com.docker.compose.project=$projectName", "--format", "{{.Names}} {{.State}}")
      .apply { environment()["DOCKER_HOST"] = TestEngine.dockerHost }.start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0)
    // For example, "p_worker_1 running" maps to p_worker_1 → "Up", and any other state maps to
    // "Exit".
    output.lines().filter { it.isNotBlank() }.associate { it.substringBefore(' ') to if (it.endsWith("running")) "Up" else "Exit" }
  }.getOrNull()

  /**
   * StartedAt changes on each start, which is how a restart is told apart from a container that
   * simply stayed up.
   */
  private fun startedAt(container: String): String =
    ProcessBuilder("docker", "inspect", "-f", "{{.State.StartedAt}}", container).apply { environment()["DOCKER_HOST"] = TestEngine.dockerHost }
      .start().inputStream.bufferedReader().readText()

  /** Runs a host command, giving what it printed. */
  private fun cmd(line: String): String {
    // Takes the buffer's byte size before the command, so only what this command printed is
    // decoded.
    val start = buffer.size()
    host.execute(line)
    val bytes = buffer.toByteArray()
    return String(bytes, start, bytes.size - start, Charsets.UTF_8)
  }

  /**
   * A line such as "  12. Engine ..." is trimmed, its text after ". " is matched by prefix, and
   * "12" is returned; fail returns Nothing, so the elvis branch still type-checks.
   */
  private fun node(tree: String, text: String): Int =
    tree.lines().firstOrNull { it.trim().substringAfter(". ").startsWith(text) }?.trim()?.substringBefore('.')?.toInt()
    ?: fail("No node '$text' in\n$tree")

  private fun until(what: String, check: () -> Boolean) {
    // A 60-second deadline checked every 500 ms; on timeout the whole buffer goes into the failure
    // message.
    val end = System.currentTimeMillis() + 60_000
    while (!check()) {
      if (System.currentTimeMillis() > end) fail("Timed out waiting for $what\n$buffer")
      Thread.sleep(500)
    }
  }

  @AfterTest
  fun cleanUp() {
    // Takes the app down before disposing the host; runCatching ignores a project that was never
    // started.
    runCatching { compose("down", "-v", "--remove-orphans") }
    if (::host.isInitialized && !host.project.isDisposed) host.dispose()
    dir.toFile().deleteRecursively()
  }

  /** Brings up an app of two services outside the host, then starts the host and connects to the engine. */
  private fun startWithApp() {
    // web prints a line every second for the log test, and worker just sleeps.
    dir.resolve("docker-compose.yml").writeText("""
      version: "3"
      services:
        web:
          image: ${TestEngine.IMAGE}
          command: ["sh", "-c", "while true; do echo web line; sleep 1; done"]
        worker:
          image: ${TestEngine.IMAGE}
          command: ["sleep", "3600"]
    """.trimIndent())
    // Started before the host exists, so the host has to discover the app instead of creating it.
    compose("up", "-d")
    // Written before the host is created so that it loads this server at startup.
    dir.resolve("config/options").createDirectories().resolve("RemoteServers.json").writeText("""
      {"servers": [{"type": "docker", "name": "Engine", "id": "7d7e2a52-3c3e-4a51-9a4e-3c2b1f2a0a02",
        "configuration": {"apiUrl": "${TestEngine.dockerHost}", "dockerComposeExePath": "/usr/bin/docker-compose", "autoDetectExePaths": false}}]}
    """.trimIndent())
    host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true), unitTestMode = true)
    // Routes ConsoleIO printing into the host's output stream, so it reaches the buffer.
    ConsoleIO.out = host.out
    // core services the host or plugin.xml do not offer yet on core3-wip (the lead registers them)
    if (host.application.getService(DockerTreeFilter::class.java) == null) host.application.registerInstance(DockerTreeFilter::class.java, DockerTreeFilter())
    if (host.project.getService(ServiceViewManager::class.java) == null) host.project.registerInstance(ServiceViewManager::class.java, ServiceViewManager())

    // Looks up the Engine node's number in the tree and connects to it.
    cmd("action Docker.RemoteServers.Connect ${node(cmd("services"), "Engine")}")
  }

  @Test
  fun `F1 F2 F3 an app brought up outside shows with its services, which are stopped, started, restarted, scaled, deleted, the app stopped, started, restarted and taken down`() {
    startWithApp()
    var tree = ""
    // tree is assigned inside the condition so the last tree seen can appear in the assertion
    // message.
    until("the compose app in the tree") { tree = cmd("services"); projectName in tree && "worker" in tree }
    // The app's line must be followed by web and then worker as indented numbered children, in
    // that order.
    assertTrue(Regex("$projectName[^\\n]*\\n\\s+\\d+\\. web[^\\n]*\\n\\s+\\d+\\. worker").containsMatchIn(cmd("services")), tree)

    // F2: one service
    val worker = "${projectName}_worker_1"
    // The containers are named <project>_<service>_<index>, so the first worker is found in
    // states() by that name.
    act("Docker.RemoteServers.ComposeStopService", "worker")
    until("worker stopped") { states()?.get(worker) == "Exit" }
    act("Docker.RemoteServers.ComposeStartService", "worker")
    until("worker started") { states()?.get(worker) == "Up" }
    val started = startedAt(worker)
    act("Docker.RemoteServers.ComposeRestartService", "worker")
    // Up alone could be seen before the restart takes effect, so a changed StartedAt is also
    // required.
    until("worker restarted") { states()?.get(worker) == "Up" && startedAt(worker) != started }
    // "-1" is read first and must be refused, and then "2" is accepted.
    ConsoleIO.input = "-1\n2\n".reader().buffered()
    val scale = act("Docker.RemoteServers.ComposeScaleService", "worker")
    until("worker scaled to 2") { states()?.get("${projectName}_worker_2") == "Up" }
    // The refusal is searched for in the action's own output or in the whole buffer, because it
    // may be printed after the action returns.
    assertTrue("invalid value '-1'" in scale || "invalid value '-1'" in buffer.toString(), scale)
    act("Docker.RemoteServers.ComposeStopService", "worker")
    // Requires exactly two worker entries, both exited.
    until("both workers stopped") { states()?.filterKeys { "_worker_" in it }?.values?.toList() == listOf("Exit", "Exit") }
    ConsoleIO.input = "y\n".reader().buffered()
    cmd("wait 3")
    act("Docker.RemoteServers.ComposeDeleteService", "worker")
    until("worker containers deleted") { states()?.keys?.none { "_worker_" in it } == true }
    // The confirmation prompt must count both worker containers.
    assertTrue("Delete 2 containers of service 'worker'?" in buffer.toString())

    // F3: the whole app
    act("Docker.RemoteServers.StopComposeApp", null)
    until("all stopped") { states()?.values?.all { it == "Exit" } == true }
    act("Docker.RemoteServers.StartAllComposeApp", null)
    // The map must be non-empty, so an app with no containers left does not pass as started.
    until("all started") { states()?.let { it.isNotEmpty() && it.values.all { v -> v == "Up" } } == true }
    act("Docker.RemoteServers.RestartComposeApp", null)
    // down again while the restart, still running, keeps the app up
    until("the app taken down") { states()?.isEmpty() == true || act("Docker.RemoteServers.DownComposeApp", null).let { cmd("wait 5"); false } }
  }

  @Test
  fun `F1 a service's node jumps to its declaration in the compose file`() {
    startWithApp()
    until("the compose app in the tree") { "worker" in cmd("services") }
    assertContains(cmd("navigate ${node(cmd("services").substringAfter(projectName), "worker")}"), "[caret] line 6, column 3: worker:")
  }

  @Test
  fun `F3 the app's log tab names each line's container, F5 its Up menu ups a temporary configuration, then runs that one`() {
    startWithApp()
    until("the compose app in the tree") { "worker" in cmd("services") }
    // Opening the app's details attaches its log tab, whose lines go into the buffer.
    cmd("details ${node(cmd("services"), "Docker-compose: $projectName")}")
    // Each log line is expected to be prefixed with its container's name, for example
    // "<project>_web_1: web line".
    until("a log line with its container's name") { "${projectName}_web_1: web line" in buffer.toString() }

    val worker = "${projectName}_worker_1"
    // Two rounds: the first creates the temporary configuration, and the second must reuse it.
    for (run in 1..2) {
      // Stopped through docker-compose outside the host, so the host has to notice the change.
      compose("stop", "worker")
      until("worker stopped") { states()?.get(worker) == "Exit" }
      // the dashboard's header counts the running services
      until("the header's count") { "1/2 running" in cmd("details ${node(cmd("services"), "Docker-compose: $projectName")}") }
      cmd("action Docker.RemoteServers.StartComposeService ${node(cmd("services"), "Docker-compose: $projectName")}")
      until("worker up by the configuration") { states()?.get(worker) == "Up" }
      // the first run makes the temporary configuration, the second runs it
      assertEquals(listOf("$projectName: Compose Deployment"), cmd("runs").lines().filter { "Compose" in it })
    }
  }

  /** Runs an action on the app's node, or on one of its services, once the tree offers it there. */
  private fun act(id: String, service: String?): String {
    var out = ""
    until("$id to be available") {
      // Only the part of the tree after the app's name is searched, so a same-named node elsewhere
      // is not picked.
      val tree = cmd("services").substringAfter(projectName)
      // With no service, the app's own line (the one containing "compose: <project>") is used;
      // otherwise the first child whose text starts with the service name is used. Returning false
      // keeps until retrying while no such node exists.
      val node = tree.lines().let { if (service == null) it.take(1) else it.filter { line -> line.trim().substringAfter(". ").startsWith(service) } }
        .firstOrNull()?.let { cmd("services").lines().first { line -> "compose: $projectName" in line }.takeIf { service == null } ?: it }
        ?.trim()?.substringBefore('.') ?: return@until false
      // Retries while the action reports "not available", and returns the output of the last
      // attempt.
      out = cmd("action $id $node")
      "not available" !in out
    }
    return out
  }
}
