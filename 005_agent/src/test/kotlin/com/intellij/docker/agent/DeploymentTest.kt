/*
 * Integration test of image-source deployments: deploying twice under one container name must
 * leave only the second container, started with the configured env and label, and a missing image
 * with pulling turned off must fail.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.progress.DockerImageBuilder
import com.intellij.docker.agent.progress.DockerImageBuilderResult
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerLabel
import com.intellij.docker.agent.settings.DockerLabelImpl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(90)
class DeploymentTest {
  /**
   * A builder that throws if it is ever called, so the test also shows that an image-source
   * deployment never builds.
   */
  private val noBuild = DockerImageBuilder<DockerImageBuilderResult> { error("an image source builds nothing") }

  @Test
  fun `an image deployment replaces the container of its name, a missing image fails`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val name = "agent-test-deploy-${System.nanoTime()}"
    val config = object : DockerAgentDeploymentConfig {
      override val imageTags = arrayOf(TestEngine.IMAGE)
      override val containerName = name
      override val command = arrayOf("sleep", "600")
      override val envVars: Array<DockerEnvVar> = arrayOf(DockerEnvVarImpl("MODE", "test"))
      override val labels: Array<DockerLabel> = arrayOf(DockerLabelImpl("purpose", "deploy-test"))
      override fun sourceType() = DockerAgentDeploymentConfig.IMAGE_SOURCE
    }
    // Identity mapper: every path is passed through unchanged.
    val pathMapper = object : DockerAgentPathMapper {
      override fun mapPath(path: String) = path
    }
    try {
      // The async and blocking deploy paths are both used; the second one must replace the first,
      // so the ids differ and the first container is no longer listed.
      val first = agent.createDeployment(config, pathMapper).deployAsync(noBuild).get().createdAgentContainer!!
      val second = agent.createDeployment(config, pathMapper).deploy(noBuild).createdAgentContainer!!
      assertNotEquals(first.containerId, second.containerId)
      assertTrue(agent.obtainContainers().getOrThrow().none { it.containerId == first.containerId })
      // The inspection has to show the container running, with the MODE env var and the purpose
      // label from the config.
      val inspect = second.callDockerJavaInspection()
      assertTrue(inspect.state.running == true)
      assertTrue("MODE=test" in inspect.config.env.orEmpty())
      assertEquals("deploy-test", inspect.config.labels?.get("purpose"))

      val missing = object : DockerAgentDeploymentConfig {
        override val imageTags = arrayOf("localhost/no-such-image:${System.nanoTime()}")
        // With pulling set to NEVER, the absent image fails with NoSuchImageException and nothing
        // is pulled.
        override val pullImage = DockerAgentDeploymentConfig.PullImage.NEVER
        override fun sourceType() = DockerAgentDeploymentConfig.IMAGE_SOURCE
      }
      assertFailsWith<NoSuchImageException> { agent.createDeployment(missing, pathMapper).deploy(noBuild) }
    }
    finally {
      // Removed by name, since the container that survives carries the config's name.
      runCatching { agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
      agent.disconnect()
    }
  }
}
