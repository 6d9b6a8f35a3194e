/*
 * Starts a Docker deploy from the console host and stops it while its image build is still
 * running. The test writes a slow Dockerfile, creates a run configuration by typed command and
 * points its deployment settings at that file, an image tag and a container name. It then runs the
 * configuration and invokes the stop action on its Services node.
 */
package com.intellij.docker.deployment

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.execution.RunManager
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** G4 from the host: a deployment in progress (a slow build) is stopped from its Services node. */
@Timeout(120)
class StopDeployFromHostTest {
  @Test
  fun `Stop Deploy on the deployment node cancels it`() {
    val engine = runBlocking { TestEngine.connect() }
    // The nanoTime suffix makes the tag and container name unique to this run, so leftovers of an
    // earlier run can't match the node or the services line.
    val name = "deploy7-slow-${System.nanoTime()}"
    EngineHost().use { host ->
      try {
        // The 30-second RUN step keeps the build in progress long enough for the stop action to
        // reach it.
        Files.writeString(Path.of(host.host.project.basePath!!, "Dockerfile"), "FROM ${TestEngine.IMAGE}\nRUN sleep 30\n")
        host.type("new-run dockerfile slow")
        val configuration = RunManager.getInstance(host.host.project).findConfigurationByName("slow")!!.configuration
        ((configuration as DeployToServerRunConfiguration<*, *>).deploymentConfiguration as DockerDeploymentConfiguration).apply {
          sourceFilePath = "Dockerfile"
          setTheOnlyImageTag("localhost/$name:1")
          containerName = name
        }
        host.type("run slow")
        val node = host.node("$name ")
        assertContains(host.type("details $node"), "Stop Deploy")
        host.type("action Docker.RemoteServers.StopDeploy $node")
        // Waits until the services listing shows this node's number, a dot, the name and "was
        // cancelled" later on the same line.
        host.await("the stopped deployment") { host.type("services").contains(Regex("""$node\. $name .*was cancelled""")) }
      }
      finally {
        // Wrapped in runCatching because a cancelled build may leave no such image, and a failed
        // removal must not hide the test's own result.
        runCatching { engine.dockerClient.removeImageCmd("localhost/$name:1").withForce(true).exec() }
        runBlocking { engine.disconnect() }
      }
    }
  }
}
