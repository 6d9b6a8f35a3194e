/*
 * Checks that a network and a volume can be created from the Networks and Volumes group nodes of a
 * host driven by typed commands, and that the volume can then be deleted. The host's dialogs read
 * scripted answers from ConsoleIO.input, and results are checked by polling the engine's network
 * and volume lists. The finally block resets the input and removes both resources even when they
 * are already gone.
 */
package com.intellij.docker.action.volumes

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import host.ConsoleIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(120)
class VolumeActionsTest {
  /** E1 and E3: a network and a volume created from their group nodes' dialogs (a taken name refused), then the volume deleted. */
  @Test
  fun `create a network and a volume, delete the volume`() {
    val agent = runBlocking { TestEngine.connect() }
    // The name and the volume below each take their own nanoTime, so repeated runs never reuse a
    // name.
    val network = "h-actions-e1-${System.nanoTime()}"
    val volume = "h-actions-e3-${System.nanoTime()}"
    fun networkExists() = agent.dockerClient.listNetworksCmd().exec().any { it.name == network }
    // The engine's volume list may be null, so orEmpty treats that as no volumes.
    fun volumeExists() = agent.dockerClient.listVolumesCmd().exec().volumes.orEmpty().any { it.name == volume }
    try {
      EngineHost().use { h ->
        // a taken name first (refused), then a new one: driver bridge, not overlay, attachable, not internal
        ConsoleIO.input = "bridge\ny\nn\nn\nn\n$network\ny\nn\ny\nn\n".reader().buffered()
        // "wait 2" lets the dialog read all ten answers, both the refused first try and the
        // accepted second one, before the printed output is checked.
        val printed = h.type("action Docker.RemoteServers.CreateNetwork ${h.node("Networks")}", "wait 2")
        assertContains(printed, "Error: A network with this name already exists")
        h.await("network created") { networkExists() }
        // The network is inspected by name, which the engine accepts in place of an id.
        assertTrue(agent.dockerClient.inspectNetworkCmd().withNetworkId(network).exec().driver == "bridge")

        // The volume dialog reads only a name.
        ConsoleIO.input = "$volume\n".reader().buffered()
        h.type("action Docker.RemoteServers.CreateVolume ${h.node("Volumes")}", "wait 1")
        h.await("volume created") { volumeExists() }

        // "y" confirms the deletion prompt.
        ConsoleIO.input = "y\n".reader().buffered()
        h.type("action Docker.RemoteServers.DeleteVolume ${h.node(volume)}", "wait 1")
        h.await("volume deleted") { !volumeExists() }
      }
    }
    finally {
      ConsoleIO.input = null
      // Wrapped in runCatching because a passing test has already deleted the volume, and the
      // network may not exist when creation failed.
      runCatching { agent.dockerClient.removeNetworkCmd(network).exec() }
      runCatching { agent.dockerClient.removeVolumeCmd(volume).exec() }
      agent.disconnect()
    }
  }
}
