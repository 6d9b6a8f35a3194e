/*
 * Deploys image and Dockerfile configurations through the runtimes manager of a test connection,
 * then checks the before-run exit code and the state the engine holds afterwards. The first test
 * deploys a sleeping container with typed run options and a container whose command fails. It then
 * stops the first one and restarts its deployment until it runs again. The second test builds an
 * image from a written Dockerfile with typed build options and reads back a file that the build
 * wrote, from inside the running container. Each finally block removes containers and images by
 * name, ignoring failures, before it disconnects.
 */
package com.intellij.docker.deployment

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.before.DockerBeforeRunRunner
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Timeout

/** G4 and G5: an image configuration deployed through the runtimes manager, waited for as a before-run step, redeployed. */
@Timeout(120)
class DeployAndBeforeRunTest {
  /**
   * An image deployment of the test engine image with a fixed container name, so that the test can
   * inspect and remove the container by that name.
   */
  private fun deployment(name: String, command: String) = DockerDeploymentConfiguration().apply {
    setTheOnlyImageTag(TestEngine.IMAGE)
    containerName = name
    this.command = command
  }

  @Test
  fun `a running container ends the before-run wait with 0, one that exits with 1, and redeploy brings it back`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val running = "h-deploy2-up-${System.nanoTime()}"
    val exiting = "h-deploy2-exit-${System.nanoTime()}"
    DeployTestHost().use { test ->
      try {
        val manager = test.connect().runtimesManager
        val source = DockerImageDeploymentSourceType.getInstance().singletonSource
        // The typed docker run options add an env var, a label and a working directory, each of
        // which is checked on the inspected container below.
        val up = deployment(running, "sleep 60").apply { runCliOptions = "-e G6=typed --label g6=label --workdir /tmp" }
        // The deferred is kept because calling restart on it later redeploys this same
        // configuration.
        val deferred = manager.deploy<DockerRuntimeBase>(test.task(source, up))
        val runtime = deferred.await() as DockerApplicationRuntime
        assertEquals(0, DockerBeforeRunRunner.waitForExitCode(runtime, test.runConfiguration(source, up)))
        val inspected = agent.dockerClient.inspectContainerCmd(running).exec()
        assertTrue(inspected.state.running == true)
        // G6: typed `docker run` options reach the created container
        assertTrue("G6=typed" in inspected.config.env.orEmpty(), inspected.config.env.orEmpty().joinToString())
        assertEquals("label", inspected.config.labels?.get("g6"))
        assertEquals("/tmp", inspected.config.workingDir)

        val down = deployment(exiting, "false")
        val failed = manager.deploy<DockerRuntimeBase>(test.task(source, down)).await()
        // The command false exits with 1, and the wait returns that exit code instead of 0.
        assertEquals(1, DockerBeforeRunRunner.waitForExitCode(failed as DockerApplicationRuntime, test.runConfiguration(source, down)))

        // A zero timeout stops the container without a grace period, so the restart begins from a
        // stopped container.
        agent.dockerClient.stopContainerCmd(running).withTimeout(0).exec()
        deferred.restart()
        // Polls every 200 ms for up to 30 seconds; an inspect that throws counts as not running.
        withTimeout(30_000) {
          // the redeploy replaces the container of that name: it is briefly absent
          while (runCatching { agent.dockerClient.inspectContainerCmd(running).exec().state.running }.getOrNull() != true) delay(200)
        }
      }
      finally {
        for (name in listOf(running, exiting)) runCatching { agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
        agent.disconnect()
      }
    }
  }

  @Test
  fun `a Dockerfile configuration builds its image with typed build options and runs a container of it`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val name = "h-deploy2-file-${System.nanoTime()}"
    val tag = "localhost/h-deploy2-built:${System.nanoTime()}"
    DeployTestHost().use { test ->
      try {
        // The ${'$'} keeps Kotlin from interpolating, so the Dockerfile contains $GREETING and the
        // build arg decides what /greeting holds.
        java.nio.file.Files.writeString(test.dir.resolve("Dockerfile"), "FROM ${TestEngine.IMAGE}\nARG GREETING\nRUN echo ${'$'}GREETING > /greeting\nCMD [\"sleep\", \"60\"]\n")
        val deployment = DockerDeploymentConfiguration().apply {
          sourceFilePath = "Dockerfile"
          setTheOnlyImageTag(tag)
          containerName = name
          // The build arg should make /greeting read "built", and the label should land on the
          // image; both are checked after the deploy.
          buildCliOptions = "--build-arg GREETING=built --label g1=yes"
        }
        val source = com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType.getInstance().singletonSource
        val runtime = test.connect().runtimesManager.deploy<DockerRuntimeBase>(test.task(source, deployment)).await() as DockerApplicationRuntime
        assertEquals(0, DockerBeforeRunRunner.waitForExitCode(runtime, test.runConfiguration(source, deployment)))
        assertEquals("yes", agent.dockerClient.inspectImageCmd(tag).exec().config?.labels?.get("g1"))
        // Runs cat inside the container and collects its bytes; the result is trimmed below
        // because echo adds a newline.
        val greeting = agent.findContainer(name).getOrThrow().captureExecOutput(arrayOf("cat", "/greeting"), false).get()
        assertEquals("built", greeting.decodeToString().trim())
      }
      finally {
        runCatching { agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
        runCatching { agent.dockerClient.removeImageCmd(tag).withForce(true).exec() }
        agent.disconnect()
      }
    }
  }
}
