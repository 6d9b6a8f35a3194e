/*
 * Checks how a compose file's configuration is read through the compose executable, that the
 * result is cached per configuration and files, and that a missing executable falls back to a pure
 * parser when only service names are needed. A console host in unit-test mode with its output
 * thrown away provides the project environment. The config helper builds a connection
 * configuration that points at the test engine with a fixed compose path.
 */
package com.intellij.docker.compose

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.compose.configuration.beans.parse.DockerComposeFileConfigurationProvider
import host.ConsoleHost
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import org.junit.jupiter.api.Timeout

/** F4: a compose file's configuration is read through the compose CLI, cached, and falls back to the pure parser. */
@Timeout(120)
class ComposeConfigurationJobTest {
  private val dir: Path = createTempDirectory("hcconf")
  /**
   * Output goes to a buffer that is never read, so the host's printing stays silent.
   */
  private val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)

  @AfterTest
  fun cleanUp() {
    // Guards against disposing a host that is already disposed.
    if (!host.project.isDisposed) host.dispose()
    dir.toFile().deleteRecursively()
  }

  /**
   * Auto-detection is turned off so the given compose path is used exactly as written.
   */
  private fun config(composeExe: String) = DockerCloudConfiguration().apply {
    apiUrl = TestEngine.dockerHost
    autoDetectExePaths = false
    dockerComposeExePath = composeExe
  }

  @Test
  fun `F4 the CLI resolves the env file and its result is cached, a failing CLI falls back to the pure parser`() {
    val file = dir.resolve("docker-compose.yml")
    // The escaped dollar writes a literal ${TAG} into the file, for the compose executable to
    // resolve.
    file.writeText("services:\n  app:\n    image: \"busybox:\${TAG}\"\n  db:\n    image: busybox\n")
    // With TAG set in .env, the executable resolves app's image to "busybox:1.36".
    dir.resolve(".env").writeText("TAG=1.36\n")
    val provider = DockerComposeFileConfigurationProvider.getInstance()
    val files = listOf(file.toString())

    val cli = config("/usr/bin/docker-compose")
    val parsed = provider.getConfigFor(cli, files)
    assertEquals("busybox:1.36", parsed.services["app"]?.image)
    // assertSame proves that the second call returns the cached instance instead of parsing again.
    assertSame(parsed, provider.getConfigFor(cli, files))

    val broken = config(dir.resolve("no-compose").toString())
    // getConfigFor passes on the IOException from the missing executable, while getServices still
    // lists both services.
    assertFailsWith<IOException> { provider.getConfigFor(broken, files) }
    assertEquals(setOf("app", "db"), provider.getServices(broken, files))
  }
}
