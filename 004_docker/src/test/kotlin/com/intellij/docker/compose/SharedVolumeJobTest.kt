/*
 * Checks that filling a compose project's shared volume happens only once, even when the same
 * request is made twice. A Docker runtime connects to the test engine through a coroutine scope.
 * The integration service is asked twice to pre-populate a volume whose filling command appends a
 * line to a log file. The log is then read back through a throwaway container. Cleanup removes the
 * project's volume and default network with the docker CLI, cancels the scope and disposes the
 * host.
 */
package com.intellij.docker.compose

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.compose.service.commands.SharedVolume
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime
import host.ConsoleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Timeout

/** F6: the shared volume of a compose project is filled once per engine and project. */
@Timeout(180)
class SharedVolumeJobTest {
  private val dir: Path = createTempDirectory("hcvol")
  /**
   * The project name comes from the folder's name in lowercase, and the compose volume and network
   * are named from it.
   */
  private val project = dir.fileName.toString().lowercase()
  private val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
  /**
   * SupervisorJob keeps one failed child from cancelling the rest, and the scope is cancelled in
   * cleanUp.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * The exit code is ignored and only the merged output is returned, so cleanup calls on missing
   * resources do not fail.
   */
  private fun docker(vararg args: String): String {
    val process = ProcessBuilder(listOf("docker") + args).redirectErrorStream(true)
      .apply { environment()["DOCKER_HOST"] = TestEngine.dockerHost }.start()
    val output = process.inputStream.bufferedReader().readText()
    process.waitFor(60, TimeUnit.SECONDS)
    return output
  }

  @AfterTest
  fun cleanUp() {
    // Compose names the volume <project>_data and the network <project>_default, and both are
    // removed whether or not the test got that far.
    docker("volume", "rm", "-f", "${project}_data")
    docker("network", "rm", "${project}_default")
    scope.cancel()
    if (!host.project.isDisposed) host.dispose()
    dir.toFile().deleteRecursively()
  }

  @Test
  fun `F6 a second request for the same volume does not run the filling service again`() {
    val file = dir.resolve("docker-compose.yml")
    file.writeText("version: \"3\"\nservices:\n  app:\n    image: ${TestEngine.IMAGE}\n")
    val config = DockerCloudConfiguration().apply {
      apiUrl = TestEngine.dockerHost
      autoDetectExePaths = false
      dockerComposeExePath = "/usr/bin/docker-compose"
    }
    // Waits at most 60 seconds for the runtime to connect.
    val runtime = RemoteDockerRuntime(config, host.project).connect(scope).get(60, TimeUnit.SECONDS)
    try {
      // The filler appends with >>, so each run adds one "filled" line; two runs would leave two
      // lines.
      val volume = SharedVolume("data", "filler", TestEngine.IMAGE, "/data", listOf("sh", "-c", "echo filled >> /data/log"))
      val service = DockerComposeIntegrationService()
      // Both calls use the same runtime, files, version and volume, so the second must be
      // recognised as already done.
      repeat(2) { service.prePopulateSharedVolume(runtime, null, listOf(file), "3", volume) }
      // Exactly one "filled" line proves the filling service ran only once.
      assertEquals("filled", docker("run", "--rm", "-v", "${project}_data:/data", TestEngine.IMAGE, "cat", "/data/log").trim())
    }
    finally {
      runtime.disconnect()
    }
  }
}
