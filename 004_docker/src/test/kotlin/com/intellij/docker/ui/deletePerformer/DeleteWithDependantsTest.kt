/*
 * Runs Smart Delete end to end against a real engine reached through TestEngine, in two ways. The
 * first calls runDeleteRuntimeById on a volume taken from a server runtime's volume list. The
 * second types the EngineHost console's delete command on an image node. Each case creates a
 * resource plus a container that depends on it, scripts the delete dialog through ConsoleIO, and
 * then asks the engine directly whether both are gone. Names carry System.nanoTime so repeated
 * runs do not collide, and each finally block force-removes whatever is left and disconnects.
 */
package com.intellij.docker.ui.deletePerformer

import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.HostConfig
import com.github.dockerjava.api.model.Volume
import com.intellij.docker.DockerCloudType
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.splitApi.runDeleteRuntimeById
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertTrue
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** B4: deleting a volume (or an image) a container uses offers the container; with it kept checked, both are deleted. */
@Timeout(120)
class DeleteWithDependantsTest {
  @Test
  fun `smart delete of a volume in use removes the volume and the container using it`() = runBlocking<Unit> {
    val engine = TestEngine.connect()
    val client = engine.dockerClient
    val name = "h-del-${System.nanoTime()}"
    client.createVolumeCmd().withName(name).exec()
    val containerId = client.createContainerCmd(TestEngine.IMAGE).withName("$name-c")
      .withHostConfig(HostConfig.newHostConfig().withBinds(Bind(name, Volume("/data")))).exec().id
    val dir = Files.createTempDirectory("deleteWithDependants")
    val out = ByteArrayOutputStream()
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(out, true), unitTestMode = true)
    try {
      val servers = RemoteServersManager.getInstance()
      val server = servers.createServer(DockerCloudType.getInstance(), "engine").apply {
        configuration.customConfiguratorId = null
        configuration.apiUrl = TestEngine.dockerHost
      }
      servers.addServer(server)
      val serverRuntime = DockerServerRuntimesManager.getInstance(host.project).getOrCreateConnection(server).await()
      // single fails the test if the runtime lists this volume zero times or more than once; the
      // per-run name keeps it unique.
      val volume = serverRuntime.runtimesManager.volumes.values.single { it.agentApplication.volume.name == name }

      // "Smart Delete" (2), then the tree's check boxes: the volume and its container stay checked
      ConsoleIO.out = PrintStream(out, true)
      ConsoleIO.input = "2\n\n\n".reader().buffered()
      runDeleteRuntimeById(host.project, listOf(volume))

      val text = out.toString()
      assertContains(text, "[x] $name-c")
      assertTrue(client.listContainersCmd().withShowAll(true).exec().none { it.id == containerId }, text)
      assertTrue(client.listVolumesCmd().exec().volumes.orEmpty().none { it.name == name }, text)
    }
    finally {
      // Wrapped in runCatching because after a successful delete both objects are already gone and
      // these removal calls would throw.
      runCatching { client.removeContainerCmd(containerId).withForce(true).exec() }
      runCatching { client.removeVolumeCmd(name).exec() }
      engine.disconnect()
      host.dispose()
    }
  }

  @Test
  fun `Delete on an image node with a dependant container removes both`() = runBlocking<Unit> {
    val engine = TestEngine.connect()
    val client = engine.dockerClient
    val name = "h-del-image-${System.nanoTime()}"
    // an image of its own (committed from a container), and a container made from it
    val source = client.createContainerCmd(TestEngine.IMAGE).withName("$name-src").exec().id
    // The returned id keeps its sha256: prefix, so the check below strips it and matches listed
    // image ids by suffix.
    val imageId = client.commitCmd(source).withRepository("localhost/$name").withTag("1").exec()
    // The source container is removed, so the only dependant of the new image is the container
    // created next.
    client.removeContainerCmd(source).exec()
    val containerId = client.createContainerCmd("localhost/$name:1").withName("$name-c").exec().id
    try {
      EngineHost().use { h ->
        // "Smart Delete" (2), then the tree's check boxes: the image and its container stay checked
        ConsoleIO.input = "2\n\n\n".reader().buffered()
        h.type("delete ${h.node("localhost/$name:1")}")
        // Waits until the engine lists neither the image nor the container, with the console's
        // printed text as the failure detail.
        h.await("deleted", detail = { h.printed }) {
          client.listImagesCmd().exec().none { it.id.endsWith(imageId.removePrefix("sha256:")) } &&
          client.listContainersCmd().withShowAll(true).exec().none { it.id == containerId }
        }
        assertContains(h.printed, "[x] $name-c")
      }
    }
    finally {
      runCatching { client.removeContainerCmd(containerId).withForce(true).exec() }
      runCatching { client.removeImageCmd(imageId).withForce(true).exec() }
      engine.disconnect()
    }
  }
}
