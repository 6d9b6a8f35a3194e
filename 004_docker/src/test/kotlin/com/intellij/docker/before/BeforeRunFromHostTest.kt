/*
 * Checks a before-launch task that runs another Docker configuration and waits for its container,
 * with everything driven by commands typed into the host. Four docker-image configurations are
 * made with new-run and then edited through RunManager to set the image, a unique container name
 * and a command. One pair must succeed with exit code 0 and the app container running; the other
 * pair has a prerequisite whose command fails, which must keep its dependent from starting. All
 * containers are force-removed before the host is disposed.
 */
package com.intellij.docker.before

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.execution.RunManager
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import kotlin.test.Test
import kotlin.test.assertContains
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** G5 from the host: a configuration's before-launch task runs a Docker configuration and waits for its container. */
@Timeout(120)
class BeforeRunFromHostTest {
  @Test
  fun `the before-launch Docker run ends with 0 when its container runs, with 1 when it does not come up`() {
    val engine = runBlocking { TestEngine.connect() }
    // Maps each configuration name to a unique container name, for example "db" to
    // "deploy7-db-<nanoTime>".
    val containers = listOf("db", "app", "bad", "app2").associateWith { "deploy7-$it-${System.nanoTime()}" }
    EngineHost().use { host ->
      try {
        for ((name, container) in containers) {
          host.type("new-run docker-image $name")
          // Fetched by name from the project's RunManager; the !! fails at once if new-run made no
          // such configuration.
          val configuration = RunManager.getInstance(host.host.project).findConfigurationByName(name)!!.configuration
          ((configuration as DeployToServerRunConfiguration<*, *>).deploymentConfiguration as DockerDeploymentConfiguration).apply {
            setTheOnlyImageTag(TestEngine.IMAGE)
            containerName = container
            // "false" exits with 1, so "bad" ends with exit code 1, while "sleep 60" keeps the
            // other containers up long enough to count as running.
            command = if (name == "bad") "false" else "sleep 60"
          }
        }
        // "before-run app db" makes db a before-launch task of app, and "run app" then starts the
        // chain.
        val started = host.type("before-run app db", "run app")
        assertContains(started, "Before launch of 'app': Run 'db' ended with exit code 0")
        // Inspect throws until the container exists, so runCatching plus getOrNull() == true reads
        // "not yet" instead of failing.
        host.await("the app container") { runCatching { engine.dockerClient.inspectContainerCmd(containers.getValue("app")).exec().state.running }.getOrNull() == true }

        val failed = host.type("before-run app2 bad", "run app2")
        // The failed prerequisite must both report its exit code and stop app2 from starting.
        assertContains(failed, "Before launch of 'app2': Run 'bad' ended with exit code 1\n'app2' not started: a before-launch task failed")
      }
      finally {
        // Runs inside the host's use block, so containers go before the host is disposed; each
        // removal tolerates a container that was never created.
        containers.values.forEach { runCatching { engine.dockerClient.removeContainerCmd(it).withForce(true).exec() } }
        runBlocking { engine.disconnect() }
      }
    }
  }
}
