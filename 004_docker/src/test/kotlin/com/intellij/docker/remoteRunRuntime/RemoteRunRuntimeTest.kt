/*
 * Runs containers through a RemoteDockerRuntime connected for a DeployTestHost project and checks
 * each through a separate engine client. The first container stays up so a command can exec in it
 * and its /out directory can be downloaded, after which it must be gone. The second exits by
 * itself with code 3 and output "done", and must also be gone. finally force-removes both names,
 * disconnects the runtime, cancels its scope and disconnects the client.
 */
package com.intellij.docker.remoteRunRuntime

import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.deployment.DeployTestHost
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** G8: a caller's remote-run runtime creates, starts, execs in, downloads from, waits for and removes containers. */
@Timeout(120)
class RemoteRunRuntimeTest {
  /**
   * A deployment config on the engine's test image with a fixed container name and command,
   * declaring an image as its source.
   */
  private fun config(name: String, vararg command: String) = object : DockerAgentDeploymentConfig {
    override val imageTags: Array<String> get() = arrayOf(TestEngine.IMAGE)
    override val containerName: String get() = name
    override val command: Array<String> get() = arrayOf(*command)
    override fun sourceType(): String = DockerAgentDeploymentConfig.IMAGE_SOURCE
  }

  @Test
  fun `a remote run execs, downloads and is removed, a run that exits gives its code and output`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    // nanoTime suffixes keep both container names unique to this run.
    val serving = "h-deploy2-remote-${System.nanoTime()}"
    val exiting = "h-deploy2-remote-exit-${System.nanoTime()}"
    val scope = CoroutineScope(SupervisorJob())
    DeployTestHost().use { test ->
      val runtime = RemoteDockerRuntime(test.server.configuration, test.project).connect(scope).get()
      try {
        // sleep 60 keeps the container alive for the exec and the download that follow.
        val app = RemoteDockerApplicationRuntime.create(runtime, config(serving, "sh", "-c", "mkdir -p /out && echo hi > /out/a.txt && sleep 60"))
        app.start()
        assertEquals("hi", app.execWithoutTty(arrayOf("cat", "/out/a.txt"), null, emptyList()).stdout.trim())
        val target = Files.createTempDirectory("remote-run").toFile()
        // Copies /out into the temporary directory and removes the container.
        app.downloadDirectoryAndRemove("/out", target, null, null)
        assertEquals("hi", File(target, "a.txt").readText().trim())
        // Inspecting a removed container throws, so no exception here would mean the container
        // survived.
        assertFailsWith<Exception> { agent.dockerClient.inspectContainerCmd(serving).exec() }

        val run = RemoteDockerApplicationRuntime.create(runtime, config(exiting, "sh", "-c", "echo done; exit 3"))
        // Waits for the container to exit and returns its exit code and stdout.
        val output = run.startAndGetOutput()
        assertEquals(3, output.exitCode)
        assertEquals("done", output.stdout.trim())
        assertFailsWith<Exception> { agent.dockerClient.inspectContainerCmd(exiting).exec() }
      }
      finally {
        // runCatching per name, so a container already gone doesn't stop cleanup of the other.
        for (name in listOf(serving, exiting)) runCatching { agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
        runtime.disconnect()
        scope.cancel()
        agent.disconnect()
      }
    }
  }
}
