/*
 * Integration tests of volume and network jobs against a live engine. The volume test watches the
 * event stream, runs a command inside a volume, and removes it in two ways. The network test
 * connects a running container to a network and disconnects it before deleting the network.
 * `finally` removes whatever is left, each step on its own.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.TestEngine.IMAGE
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.createVolume
import com.intellij.docker.agent.util.findVolumeByName
import com.intellij.docker.agent.util.performCommandOnVolume
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(90)
class NetworkVolumeJobsTest {
  @Test
  fun `a volume is created, used by a command, listed and removed`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val events = CopyOnWriteArrayList<DockerEvent>()
    agent.attachEventListener { events += it }
    // The event stream is confirmed live before the volume is created, so its Create event is
    // recorded.
    TestEngine.awaitEventStream(agent, events)
    val name = "agent-test-volume-${System.nanoTime()}"
    try {
      val volume = agent.createVolume(name)
      assertEquals(name, agent.findVolumeByName(name)!!.volume.name)
      // The command runs in the volume, so `ls` lists only the file just written, followed by its
      // content; empty lines are dropped before comparing.
      val written = agent.performCommandOnVolume(IMAGE, volume, arrayOf("sh", "-c", "echo data > file && ls && cat file"))
      assertEquals(listOf("file", "data"), written.stdOut.filter { it.isNotEmpty() })
      assertContains(volume.inspectJson().await(), name)
      // Removal by name and deletion through the volume object are both checked; after each, the
      // lookup returns null.
      agent.removeVolume(name).await()
      assertNull(agent.findVolumeByName(name))
      agent.createVolume(name).deleteVolume().await()
      assertNull(agent.findVolumeByName(name))
      assertTrue(DockerEvent.Volume.Create(name) in events, events.toString())
    }
    finally {
      // The volume is normally gone by now, so a failure here is ignored.
      runCatching { agent.dockerClient.removeVolumeCmd(name).exec() }
      agent.disconnect()
    }
  }

  @Test
  fun `a container is connected to a network and disconnected before the network is deleted`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val name = "agent-test-network-${System.nanoTime()}"
    val networkId = agent.dockerClient.createNetworkCmd().withName(name).exec().id
    val containerId = agent.dockerClient.createContainerCmd(IMAGE).withName("$name-c").withCmd("sleep", "600").exec().id
    // The network map of the container inspection is keyed by network name, which is why the name
    // is checked and not the id.
    fun networksOfContainer() = agent.dockerClient.inspectContainerCmd(containerId).exec().networkSettings.networks.keys
    try {
      val network = agent.obtainNetworks().getOrThrow().single { it.network.id == networkId }
      assertEquals(name, agent.findNetwork(networkId).getOrThrow().presentableName)
      agent.findContainer(containerId).getOrThrow().startContainer().await()
      // A running container is connected; the null argument passes no extra connection options.
      network.connectContainer(containerId, null).await()
      assertTrue(name in networksOfContainer())
      network.disconnectContainer(containerId, false).await()
      assertFalse(name in networksOfContainer())
      // The network is deleted only after the container has left it.
      network.deleteNetwork().await()
      assertTrue(agent.obtainNetworks().getOrThrow().none { it.network.id == networkId })
    }
    finally {
      // The container is removed before the network, so no endpoint is left attached when the
      // network is removed.
      runCatching { agent.dockerClient.removeContainerCmd(containerId).withForce(true).exec() }
      runCatching { agent.dockerClient.removeNetworkCmd(networkId).exec() }
      agent.disconnect()
    }
  }
}
