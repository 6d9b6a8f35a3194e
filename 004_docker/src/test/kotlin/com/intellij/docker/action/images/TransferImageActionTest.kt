package com.intellij.docker.action.images

import com.intellij.docker.DockerCloudType
import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleIO
import kotlin.test.Test
import org.junit.jupiter.api.Timeout

@Timeout(120)
class TransferImageActionTest {
  /** D6: the image is saved from one connection and loaded through a second connection to the same engine, chosen in a dialog. */
  @Test
  fun `copy an image to another connection`() {
    EngineHost().use { h ->
      val manager = RemoteServersManager.getInstance()
      // This second server uses the same engine address. The expected message calls the first one
      // "Engine".
      manager.addServer(manager.createServer(DockerCloudType.getInstance(), "Engine 2").also { it.configuration.apiUrl = TestEngine.dockerHost })
      // A bare Enter answers the target dialog with its default choice.
      ConsoleIO.input = "\n".reader().buffered()
      val node = h.node(TestEngine.IMAGE)
      // Only output printed after this point can satisfy the wait.
      val mark = h.printed.length
      h.type("action Docker.RemoteServers.TransferImage $node")
      h.awaitPrinted("copied from Engine to Engine 2", mark)
    }
    ConsoleIO.input = null
  }
}
