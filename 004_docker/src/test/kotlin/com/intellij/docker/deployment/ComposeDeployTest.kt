/*
 * Checks a compose deployment against the test engine, and checks where the project name comes
 * from. The first test writes a two-service compose file and deploys it through the connection's
 * runtimes manager with only web selected and a unique project name. It then takes the before-run
 * exit code and lists containers by the compose project label, to see that only web was created.
 * Cleanup removes the containers with that label and any network whose name starts with the
 * project name. The second test reads the name from a .env file.
 */
package com.intellij.docker.deployment

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.before.DockerBeforeRunRunner
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.DockerRuntimeBase
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** G3 and G5: a compose configuration with a project name and a chosen service is upped; its before-run wait ends with 0. */
@Timeout(180)
class ComposeDeployTest {
  @Test
  fun `a compose configuration ups the chosen service and the before-run wait sees it running`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val project = "h-deploy2-compose-${System.nanoTime()}"
    DeployTestHost().use { test ->
      try {
        Files.writeString(test.dir.resolve("compose.yaml"), """
          services:
            web:
              image: ${TestEngine.IMAGE}
              command: ["sleep", "60"]
            idle:
              image: ${TestEngine.IMAGE}
              command: ["sleep", "60"]
        """.trimIndent() + "\n")
        val deployment = DockerDeploymentConfiguration().apply {
          sourceFilePath = test.dir.resolve("compose.yaml").toString()
          composeProjectName = project
          // Only web is to be upped; idle must end up with no container, which the label check
          // below proves.
          services = listOf("web")
        }
        val source = DockerComposeDeploymentSourceType.getInstance().singletonSource
        val runtime = test.connect().runtimesManager.deploy<DockerRuntimeBase>(test.task(source, deployment)).await() as DockerRuntime
        // 0 means the before-run wait saw the service running rather than exited.
        assertEquals(0, DockerBeforeRunRunner.waitForExitCode(runtime, test.runConfiguration(source, deployment)))
        val containers = agent.dockerClient.listContainersCmd().withShowAll(true)
          .withLabelFilter(mapOf("com.docker.compose.project" to project)).exec()
        // Maps each container to its compose service label; a container for idle would give a list
        // of two, such as web and idle.
        assertEquals(listOf("web"), containers.map { it.labels["com.docker.compose.service"] })
        assertEquals(true, runtime is ComposeApplicationRuntime)
      }
      finally {
        agent.dockerClient.listContainersCmd().withShowAll(true).withLabelFilter(mapOf("com.docker.compose.project" to project)).exec()
          .forEach { runCatching { agent.dockerClient.removeContainerCmd(it.id).withForce(true).exec() } }
        // Networks are matched by prefix, since compose names them after the project, as in
        // <project>_default.
        agent.dockerClient.listNetworksCmd().exec().filter { it.name.startsWith(project) }
          .forEach { runCatching { agent.dockerClient.removeNetworkCmd(it.id).exec() } }
        agent.disconnect()
      }
    }
  }

  @Test
  fun `the project name comes from the work directory's env file when none is listed`() {
    // Nothing else in this fresh directory names a project, so the name can only come from
    // COMPOSE_PROJECT_NAME in .env.
    val dir = Files.createTempDirectory("compose-env-")
    Files.writeString(dir.resolve(".env"), "COMPOSE_PROJECT_NAME=from-env\n")
    assertEquals("from-env", ComposeApplicationRuntime.computeEnvVarAwareProjectName(dir))
  }
}
