/*
 * Deploys a compose service through the engine host and checks the data source that the
 * create-data-source action reports for it. The test engine image is re-tagged under a
 * postgres-named repository, and a compose file points a db service at that tag. A run
 * configuration named db is made by host command, given the file and a unique project name, then
 * run. The finally block removes the containers carrying the project label, the project's default
 * network and the tag, ignoring each failure, and then disconnects.
 */
package com.intellij.docker.database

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

/** G9 from the host: a compose service of a database image gets a data source with its published port and user. */
@Timeout(120)
class DataSourceFromHostTest {
  @Test
  fun `Create Data Source on a database service adds its data source`() {
    val engine = runBlocking { TestEngine.connect() }
    // The nanoTime suffix keeps the tag unique per run; as the type test shows, the database type
    // is picked from a substring of the image name, so the postgres part matters and the container
    // itself only sleeps.
    val image = "localhost/deploy7-postgres:test${System.nanoTime()}"
    val project = "deploy7db${System.nanoTime()}"
    // Splits at the first colon, so localhost/deploy7-postgres becomes the repository and test
    // plus the suffix becomes the tag.
    engine.dockerClient.tagImageCmd(TestEngine.IMAGE, image.substringBefore(':'), image.substringAfter(':')).exec()
    EngineHost().use { host ->
      try {
        val file = Path.of(host.host.project.basePath!!, "docker-compose.yml")
        // The port is published without a host port, so the engine chooses one, which is why the
        // expected URL matches any digits.
        Files.writeString(file, "services:\n  db:\n    image: $image\n    command: [\"sleep\", \"60\"]\n    ports: [\"5432\"]\n" +
                                "    environment:\n      POSTGRES_USER: deploy7\n      POSTGRES_PASSWORD: secret\n")
        host.type("new-run docker-compose.yml db")
        val configuration = RunManager.getInstance(host.host.project).findConfigurationByName("db")!!.configuration
        ((configuration as DeployToServerRunConfiguration<*, *>).deploymentConfiguration as DockerDeploymentConfiguration).apply {
          sourceFilePath = file.toString()
          composeProjectName = project
        }
        host.type("run db")
        val service = host.node("db  [Running]", 60)
        var made = host.type("action Docker.RemoteServers.CreateDataSource $service")
        // The action's output can come before the data source exists, so output from short waits
        // is appended until "Data source" shows up; detail reports what was collected if the wait
        // fails.
        host.await("the data source", detail = { made }) { made += host.type("wait 0.2"); "Data source" in made }
        assertContains(made, Regex("""Data source 'db' \(PostgreSQL\) added: jdbc:postgresql://localhost:\d+/postgres, user deploy7"""))
      }
      finally {
        engine.dockerClient.listContainersCmd().withShowAll(true).withLabelFilter(mapOf("com.docker.compose.project" to project)).exec()
          .forEach { runCatching { engine.dockerClient.removeContainerCmd(it.id).withForce(true).exec() } }
        // Compose names a project's network <project>_default.
        runCatching { engine.dockerClient.removeNetworkCmd("${project}_default").exec() }
        runCatching { engine.dockerClient.removeImageCmd(image).exec() }
        runBlocking { engine.disconnect() }
      }
    }
  }
}
