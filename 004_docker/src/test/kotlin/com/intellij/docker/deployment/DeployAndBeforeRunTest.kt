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
        val up = deployment(running, "sleep 60")
        val deferred = manager.deploy<DockerRuntimeBase>(test.task(source, up))
        val runtime = deferred.await() as DockerApplicationRuntime
        assertEquals(0, DockerBeforeRunRunner.waitForExitCode(runtime, test.runConfiguration(source, up)))
        assertTrue(agent.dockerClient.inspectContainerCmd(running).exec().state.running == true)

        val down = deployment(exiting, "false")
        val failed = manager.deploy<DockerRuntimeBase>(test.task(source, down)).await()
        assertEquals(1, DockerBeforeRunRunner.waitForExitCode(failed as DockerApplicationRuntime, test.runConfiguration(source, down)))

        agent.dockerClient.stopContainerCmd(running).withTimeout(0).exec()
        deferred.restart()
        withTimeout(30_000) {
          while (agent.dockerClient.inspectContainerCmd(running).exec().state.running != true) delay(200)
        }
      }
      finally {
        for (name in listOf(running, exiting)) runCatching { agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
        agent.disconnect()
      }
    }
  }
}
