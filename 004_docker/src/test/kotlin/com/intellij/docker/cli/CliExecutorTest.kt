/*
 * Tests the CLI layer that connections run their tools through. Two tests use the real docker CLI
 * against the engine named by the connection defaults, with a unix socket path as fallback. The
 * login test uses a shell script that records its arguments and input in place of docker. The
 * remaining tests cover executable lookup with a locate command that cannot start, and the
 * environment built from a connection's address and certificate folder.
 */
package com.intellij.docker.cli

import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.DockerConnectionInfo
import com.intellij.docker.agent.ExplicitDockerCliConnection
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.createEnvVars
import com.intellij.docker.agent.loadDockerConnectionDefaults
import com.intellij.docker.agent.util.fixApiUrlSchema
import com.intellij.docker.utils.tryFindExePath
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Timeout

/** The CLI layer connections run their tools through: lookup, environment of a connection, output, failures. */
class CliExecutorTest {
  /**
   * When no connection defaults are found, the tests use this socket path.
   */
  private val engine = loadDockerConnectionDefaults()?.apiUrl ?: "unix:///tmp/docker-plugin-engine/podman.sock"

  @Test
  fun `docker found on PATH creates, lists and removes a volume on the engine named by the connection`() = runBlocking {
    // The factory turns a tool name into a Cli; a local lookup must give an absolute path, and !!
    // fails the test when docker is not found.
    val docker = tryFindExePath("docker", false) { CliExecutor(it) }!!
    assertTrue(docker.startsWith("/"), docker)
    // The environment carries DOCKER_HOST for the engine; with no certificate folder there are no
    // TLS variables (see the last test).
    val cli = CliExecutor(docker, createEnvVars(ExplicitDockerCliConnection(DockerConnectionInfo(engine, null))))
    val name = "cli-executor-test-${System.nanoTime()}"
    try {
      assertEquals(0, cli.execAsyncWithResult(listOf("volume", "create", name)).await().exitCode)
      val listed = cli.execAsyncWithResult(listOf("volume", "ls", "--format", "{{.Name}}")).await()
      assertTrue(name in listed.stdOut.map { it.trim() }, listed.toString())
    }
    finally {
      // rm -f removes the volume without failing when it was never created.
      cli.execAsyncWithResult(listOf("volume", "rm", "-f", name)).await()
    }
  }

  @Test
  fun `a failing command gives its exit code and stderr, a missing tool fails to start`() = runBlocking {
    val cli = CliExecutor("docker", createEnvVars(ExplicitDockerCliConnection(DockerConnectionInfo(engine, null))))
    val result = cli.execAsyncWithResult(listOf("volume", "inspect", "no-such-volume-${System.nanoTime()}")).await()
    assertTrue(result.exitCode != 0 && result.stdErr.joinToString().isNotBlank(), result.toString())
    // A tool that cannot start fails on the call itself, before any result is awaited.
    assertFailsWith<ApiTaskException> { CliExecutor("/no/such/tool").execAsyncWithResult(listOf("x")) }
    // The test function must return Unit, while assertFailsWith returns the exception.
    Unit
  }

  @Test
  @Timeout(30)
  fun `login hands the password to the CLI on its input, not in its arguments`() = runBlocking {
    val dir = Files.createTempDirectory("cli-login")
    val docker = dir.resolve("docker")
    // The script saves its arguments and copies its standard input unchanged into files.
    Files.writeString(docker, "#!/bin/sh\necho \"$@\" > $dir/args\ncat > $dir/input\n")
    docker.toFile().setExecutable(true)
    try {
      (object : CliExecutor(docker.toString()), DockerCli {}).login("127.0.0.1:5000", "tester", "secret")
      // The password is absent from the arguments; --password-stdin makes the CLI read it from
      // input. The newline comes from echo.
      assertEquals("login --username tester --password-stdin 127.0.0.1:5000\n", Files.readString(dir.resolve("args")))
      // cat copies the input exactly, so no newline follows the password.
      assertEquals("secret", Files.readString(dir.resolve("input")))
    }
    finally {
      dir.toFile().deleteRecursively()
    }
  }

  @Test
  fun `lookup falls back to the bare name remotely and to PATH locally when the locate command fails`() = runBlocking {
    val failing: (String) -> Cli = { CliExecutor("/no/such/$it") }
    // A remote lookup whose locate command fails returns the bare name.
    assertEquals("docker", tryFindExePath("docker", true, failing))
    assertEquals("no-such-tool-xyz", tryFindExePath("no-such-tool-xyz", false, failing))
    val local: (String) -> Cli = { CliExecutor(it) }
    // In the list form the missing first name is skipped, so the result matches a lookup of docker
    // alone.
    assertEquals(tryFindExePath("docker", false, local), tryFindExePath(listOf("no-such-tool-xyz", "docker"), false, local))
  }

  @Test
  fun `engine addresses get the scheme the docker CLI expects, TLS only with a certificate folder`() {
    assertEquals("unix:///var/run/docker.sock", "/var/run/docker.sock".fixApiUrlSchema())
    assertEquals("tcp://localhost:2375", "localhost:2375".fixApiUrlSchema())
    assertEquals("tcp://localhost:2376", "https://localhost:2376".fixApiUrlSchema())
    // A blank certificate folder gives no TLS variables.
    assertEquals(mapOf("DOCKER_HOST" to "tcp://h:1"), createEnvVars(ExplicitDockerCliConnection(DockerConnectionInfo("h:1", " "))))
    assertEquals(mapOf("DOCKER_HOST" to "tcp://h:1", "DOCKER_CERT_PATH" to "/c", "DOCKER_TLS_VERIFY" to "1"),
                 createEnvVars(ExplicitDockerCliConnection(DockerConnectionInfo("h:1", "/c"))))
    // Defaults keep DOCKER_HOST, but without DOCKER_TLS_VERIFY they give no certificate folder.
    assertEquals(DockerConnectionInfo("unix:///s", null), loadDockerConnectionDefaults(mapOf("DOCKER_HOST" to "unix:///s", "DOCKER_CERT_PATH" to "/c")))
  }
}
