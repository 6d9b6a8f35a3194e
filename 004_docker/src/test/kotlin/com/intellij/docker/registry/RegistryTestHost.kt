package com.intellij.docker.registry

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.view.registry.DockerGitlabRegistryProvider
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.fail
import kotlinx.coroutines.future.await

/** The console host on a temporary project, with a connection to the test engine; answers typed as a user would. */
class RegistryTestHost : AutoCloseable {
  private val dir = Files.createTempDirectory("h-reg")
  private val output = ByteArrayOutputStream()
  /**
   * All console output of this host accumulates in one buffer, which is never cleared.
   */
  val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(output, true), unitTestMode = true)
  val project get() = host.project

  /**
   * The server is added on construction and removed in close.
   */
  val server: RemoteServer<DockerCloudConfiguration> =
    RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), "engine").also {
      it.configuration.apiUrl = TestEngine.dockerHost
      RemoteServersManager.getInstance().addServer(it)
    }

  suspend fun connect(): DockerServerRuntime = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server).await()

  /** Runs the command with the answers to what it asks; returns what was printed meanwhile. */
  fun type(command: String, vararg answers: String): String = printed {
    // Every answer ends with a newline, including the last, and each call replaces the previous
    // input.
    ConsoleIO.input = answers.joinToString("\n", postfix = "\n").reader().buffered()
    host.execute(command)
  }

  /** Runs [block] with the console printing into this host's output; returns what it printed. */
  fun printed(block: () -> Unit): String {
    ConsoleIO.out = PrintStream(output, true)
    // Only what is written after this mark is returned, so earlier output is excluded.
    val mark = output.size()
    block()
    return output.toString().substring(mark)
  }

  /** A GitLab-type registry configuration for the loopback registry (a plain v2 registry without authentication). */
  fun loopbackRegistry(): DockerRegistryConfiguration = DockerRegistryConfiguration().withName("loopback").apply {
    registryProviderId = DockerGitlabRegistryProvider().id
    address = TestEngine.REGISTRY
  }

  fun await(what: String, timeoutSeconds: Long = 60, condition: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
    // The condition is checked before the deadline, so a condition already true returns at once.
    // Otherwise it is polled every 200 ms, and on timeout all output is included in the failure.
    while (!condition()) {
      if (System.nanoTime() > deadline) fail("Timed out waiting for $what\n$output")
      Thread.sleep(200)
    }
  }

  override fun close() {
    // This removes every registry, including ones a test added itself.
    DockerRegistryManager.getInstance().registries.forEach { DockerRegistryManager.getInstance().removeRegistry(it) }
    RemoteServersManager.getInstance().removeServer(server)
    // The host is disposed last, after the registries and the server it depends on are gone.
    host.dispose()
  }
}
