/*
 * Checks the network delete and connect actions of a console host that is driven by typed commands
 * against a live test engine. Each test makes its own uniquely named network and a running
 * container through the engine client. It feeds scripted answers to the host's prompts through
 * ConsoleIO.input, types action and details commands, and then checks the result on the engine
 * itself. Where the effect may come later, it polls with await. Cleanup in finally resets the
 * input and force-removes what the test made, ignoring failures, so a failed assertion leaves
 * nothing behind.
 */
package com.intellij.docker.action.networks

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import host.ConsoleIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * Bounds each test at 120 seconds, so a prompt left waiting for input fails the test instead of
 * hanging.
 */
@Timeout(120)
class NetworkActionsTest {
  /** E2: deleting a network a running container is on disconnects it first, after the user confirms; "n" keeps it. */
  @Test
  fun `delete a network with a connected container after confirming`() {
    val agent = runBlocking { TestEngine.connect() }
    // The nanoTime suffix keeps names from clashing with leftovers of earlier runs, because the
    // engine refuses a duplicate container name.
    val suffix = System.nanoTime()
    val network = agent.dockerClient.createNetworkCmd().withName("h-actions-e2-$suffix").exec().id
    // Sleeping for 600 seconds keeps the container running for the whole test, so it is still
    // attached when the delete runs.
    val container = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName("h-actions-e2-c-$suffix")
      .withCmd("/bin/busybox", "sleep", "600").exec().id
    agent.dockerClient.startContainerCmd(container).exec()
    // With a container attached, the delete action has to disconnect it before the network can go.
    agent.dockerClient.connectToNetworkCmd().withNetworkId(network).withContainerId(container).exec()
    // Re-queries the whole list on each call and matches by id, so every check sees the engine's
    // current state.
    fun exists() = agent.dockerClient.listNetworksCmd().exec().any { it.id == network }
    try {
      EngineHost().use { h ->
        ConsoleIO.input = "n\ny\n".reader().buffered()
        // Answers are read in order: this first delete reads "n" and must keep the network, and
        // "wait 1" gives the action time to finish before the check.
        h.type("action Docker.RemoteServers.DeleteNetwork ${h.node("h-actions-e2-$suffix")}", "wait 1")
        assertTrue(exists())
        // The second delete reads the remaining "y".
        h.type("action Docker.RemoteServers.DeleteNetwork ${h.node("h-actions-e2-$suffix")}")
        // Polled rather than asserted at once, because the removal can finish after the typed
        // command returns.
        h.await("network deleted") { !exists() }
        // predefined networks can't be deleted
        assertContains(h.type("action Docker.RemoteServers.DeleteNetwork ${h.node("bridge")}"), "not available")
      }
    }
    finally {
      // Clears the scripted input so unread answers cannot reach a later test.
      ConsoleIO.input = null
      // The container is removed first so that the network has no attached endpoint when it is
      // removed; both calls tolerate an already removed resource.
      runCatching { agent.dockerClient.removeContainerCmd(container).withForce(true).exec() }
      runCatching { agent.dockerClient.removeNetworkCmd(network).exec() }
      agent.disconnect()
    }
  }

  /** E2: a running container is connected to a network through the network dashboard's Add; the dashboard then lists it. */
  @Test
  fun `connect a container from the network dashboard`() {
    val agent = runBlocking { TestEngine.connect() }
    val suffix = System.nanoTime()
    val network = agent.dockerClient.createNetworkCmd().withName("h-actions-e2-connect-$suffix").exec().id
    val name = "h-actions-e2-connect-c-$suffix"
    val container = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).withCmd("/bin/busybox", "sleep", "600").exec().id
    agent.dockerClient.startContainerCmd(container).exec()
    try {
      EngineHost().use { h ->
        val node = h.node("h-actions-e2-connect-$suffix")
        h.type("details $node")
        ConsoleIO.input = "$name\n".reader().buffered()
        h.type("press $node Add")
        h.await("the container on the network") { agent.dockerClient.inspectNetworkCmd().withNetworkId(network).exec().containers.orEmpty().containsKey(container) }
        h.await("the container on the dashboard") { name in h.type("details $node") }
      }
    }
    finally {
      ConsoleIO.input = null
      runCatching { agent.dockerClient.removeContainerCmd(container).withForce(true).exec() }
      runCatching { agent.dockerClient.removeNetworkCmd(network).exec() }
      agent.disconnect()
    }
  }
}
