package com.intellij.clouds.docker.gateway.ui

import com.intellij.docker.DockerCloudType
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(180)
class DevcontainerConnectorWizardTest {
  /**
   * I5: the connector's wizard: set up (connection, devcontainer.json; a wrong path is refused), the building stage
   * builds the container, the backend installed in it (a `product-info.json` where the downloader unpacks backends) is
   * chosen, and the connector's thin client (a stand-in) is started on the workspace.
   */
  @Test
  fun `walk the connector wizard from set up to a connected dev container`() {
    val dir = Files.createTempDirectory("wizard10-i5")
    dir.resolve(".devcontainer").createDirectories().apply {
      resolve("Dockerfile").writeText("FROM ${TestEngine.IMAGE}\nRUN mkdir -p /tmp/devcontainer-backends/IU-243.1 && " +
                                      "echo '{\"productCode\": \"IU\", \"buildNumber\": \"243.1\"}' > /tmp/devcontainer-backends/IU-243.1/product-info.json\n")
      resolve("devcontainer.json").writeText("""{"name": "wizard10-i5", "build": {"dockerfile": "Dockerfile"}}""")
    }
    val buffer = ByteArrayOutputStream()
    val out = PrintStream(buffer, true)
    val agent = runBlocking { TestEngine.connect() }
    val host = ConsoleHost(dir, dir.resolve("config"), out, unitTestMode = true)
    ConsoleIO.out = out
    // the stage's fields (connection, local or git, devcontainer.json), then its buttons; the build stage waits for the build,
    // then the backend is chosen and Continue connects
    val answers = ArrayDeque("\n\n\n-\nnext\n\n\n\n${dir.resolve(".devcontainer/devcontainer.json")}\nnext".split("\n"))
    ConsoleIO.input = object : BufferedReader(StringReader("")) {
      var chosen = false
      override fun readLine(): String = answers.removeFirstOrNull()
        ?: if (!chosen && "| Installed" in buffer.toString()) "1".also { chosen = true; answers += "next" } else "wait 1"
    }
    try {
      val manager = RemoteServersManager.getInstance()
      manager.addServer(manager.createServer(DockerCloudType.getInstance(), "Engine").also {
        it.configuration.apiUrl = TestEngine.dockerHost
        it.configuration.autoDetectExePaths = false
        it.configuration.dockerExePath = "podman"
      })
      host.execute("connector 1")
      repeat(60) { if ("[thin client]" !in buffer.toString()) host.execute("wait 0.5") }
      val text = buffer.toString()
      assertTrue("No devcontainer.json at" in text && "-- DevcontainerBuildingStagePanel" in text, text)
      assertContains(text, "[thin client] IU-243.1 on /workspaces/${dir.fileName}")
      val containers = agent.dockerClient.listContainersCmd().withShowAll(true)
        .withLabelFilter(mapOf(Devcontainer.WORKSPACE_PATH_LABEL to "/workspaces/${dir.fileName}")).exec()
      assertEquals(1, containers.size, text)
    }
    finally {
      agent.dockerClient.listContainersCmd().withShowAll(true).withLabelFilter(mapOf(Devcontainer.WORKSPACE_PATH_LABEL to "/workspaces/${dir.fileName}")).exec()
        .forEach {
          runCatching { agent.dockerClient.removeContainerCmd(it.id).withForce(true).exec() }
          // its own tag, then the image built for it (the base image stays)
          it.image?.takeIf { image -> "jb-devcontainer" in image }?.let { image -> runCatching { agent.dockerClient.removeImageCmd(image).exec() } }
          it.imageId?.let { id -> runCatching { agent.dockerClient.removeImageCmd(id).exec() } }
        }
      ConsoleIO.input = null
      ConsoleIO.out = System.out
      host.dispose()
      runBlocking { agent.disconnect() }
      dir.toFile().deleteRecursively()
    }
  }
}
