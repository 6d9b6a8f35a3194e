package com.intellij.docker.action

import com.intellij.docker.DockerCloudType
import com.intellij.docker.agent.TestEngine
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.fail

/** The console host on a temporary project with one connection to the test engine, connected; lines typed as a user would. */
class EngineHost : AutoCloseable {
  private val dir = Files.createTempDirectory("h-actions")
  private val buffer = ByteArrayOutputStream()
  private val out = PrintStream(buffer, true)
  val host = ConsoleHost(dir, dir.resolve("config"), out, unitTestMode = true)

  init {
    // ConsoleIO output goes into the same buffer, so text printed outside a typed line also shows
    // in printed. close restores System.out.
    ConsoleIO.out = out
    val manager = RemoteServersManager.getInstance()
    manager.addServer(manager.createServer(DockerCloudType.getInstance(), "Engine").also { it.configuration.apiUrl = TestEngine.dockerHost })
    type("services")
    // node waits until the Engine connection shows in the tree before the connect action runs.
    type("action Docker.RemoteServers.Connect ${node("Engine")}")
  }

  /** All that the host printed so far. */
  val printed: String get() = buffer.toString()

  /** Types the lines; returns what the host printed for them. */
  fun type(vararg lines: String): String {
    // The mark is taken before the lines run. For example, with 120 characters before and 150
    // after, the result is the last 30.
    val mark = buffer.toString().length
    lines.forEach { host.execute(it) }
    return buffer.toString().substring(mark)
  }

  /** The number of the Services node whose label starts with [label] (after `services`), waiting until the tree shows it. */
  fun node(label: String, timeoutSeconds: Long = 20): Int {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
    while (true) {
      val printed = type("services")
      // Matches listing lines such as "3. Engine ...". The first node whose label starts with the
      // given text wins.
      Regex("""^\s*(\d+)\. (.*)$""", RegexOption.MULTILINE).findAll(printed)
        .firstOrNull { it.groupValues[2].startsWith(label) }?.let { return it.groupValues[1].toInt() }
      if (System.nanoTime() > deadline) fail("No node $label in\n$printed")
      // The listing is retaken after a short pause until the deadline.
      type("wait 0.3")
    }
  }

  /** Waits until [condition] holds. */
  fun await(what: String, timeoutSeconds: Long = 20, detail: () -> String = { "" }, condition: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
    while (!condition()) {
      if (System.nanoTime() > deadline) fail("Timed out waiting for $what ${detail()}")
      type("wait 0.2")
    }
  }

  /** Waits until the host has printed [text] at any moment since [mark] (a length of [printed]), in a typed line's result or not; returns all it printed since. */
  fun awaitPrinted(text: String, mark: Int): String {
    // Searching from the mark, not from one typed line's result, also catches tab text printed
    // asynchronously.
    await(text, detail = { printed.substring(mark) }) { text in printed.substring(mark) }
    return printed.substring(mark)
  }

  override fun close() {
    ConsoleIO.out = System.out
    host.dispose()
  }
}
