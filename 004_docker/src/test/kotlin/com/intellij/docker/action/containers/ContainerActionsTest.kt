/*
 * Runs container actions against the test engine through the console host and checks each effect
 * by inspecting the container directly with the engine client. Each test creates containers with
 * unique names through the client and opens an EngineHost. It then finds each container's numbered
 * node in the Services tree, types actions or dashboard answers, and polls the engine or the tree
 * until the expected state appears. Every finally block force-removes the containers and
 * disconnects the agent whatever the outcome. Tests that feed prompt answers reset
 * ConsoleIO.input, so later tests read no leftover answers.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.TestEngine
import host.ConsoleIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * Caps each test at 120 seconds, since one test chains many waits of up to 20 seconds each.
 */
@Timeout(120)
class ContainerActionsTest {
  /**
   * Reads the state fresh from the engine on every call, so polling loops see each change as it
   * happens.
   */
  private fun state(agent: DockerAgent, id: String) = agent.dockerClient.inspectContainerCmd(id).exec().state

  /** C1: from the container's node: start, pause, unpause, stop, start, restart, kill, each seen on the engine. */
  @Test
  fun `lifecycle actions on a selected container`() {
    val agent = runBlocking { TestEngine.connect() }
    // The nano-time suffix keeps the name apart from containers left by earlier runs.
    val name = "h-actions-c1-${System.nanoTime()}"
    // The container is only created here, so Start is the first action; sleep 600 keeps it alive
    // for the whole sequence.
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).withCmd("/bin/busybox", "sleep", "600").exec().id
    try {
      EngineHost().use { h ->
        // runs the action once the tree's node shows the state the action needs
        fun run(action: String) = h.await(action) { "not available" !in h.type("action Docker.RemoteServers.$action ${h.node(name)}") }
        run("StartContainer")
        // Waits on the engine's own state rather than the tree, so the check does not depend on
        // when the view refreshes.
        h.await("running") { state(agent, id).running == true }
        run("PauseContainer")
        h.await("paused") { state(agent, id).paused == true }
        run("UnpauseContainer")
        h.await("unpaused") { state(agent, id).paused == false }
        run("StopContainer")
        h.await("stopped") { state(agent, id).running == false }
        run("StartContainer")
        h.await("running again") { state(agent, id).running == true }
        // Saved because running is already true before the restart, so only a changed start time
        // shows that a restart happened.
        val startedAt = state(agent, id).startedAt
        // Waits more than a second so the restarted container's start time cannot equal the one
        // saved above.
        h.type("wait 1.1")
        run("RestartContainer")
        h.await("restarted") { state(agent, id).startedAt != startedAt && state(agent, id).running == true }
        run("KillContainer")
        h.await("killed") { state(agent, id).running == false }
      }
    }
    finally {
      // runCatching keeps a failed remove from hiding the test's own failure; withForce removes
      // the container even while it runs.
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
    }
  }

  /** C1: one action on two selected containers acts on both: start, then kill. */
  @Test
  fun `start and kill two selected containers`() {
    val agent = runBlocking { TestEngine.connect() }
    // Both names share one time suffix and differ only by their index.
    val names = (1..2).map { "h-actions-c1-two$it-${System.nanoTime()}" }
    val ids = names.map { agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(it).withCmd("/bin/busybox", "sleep", "600").exec().id }
    try {
      EngineHost().use { h ->
        fun run(action: String) = h.await(action) { "not available" !in h.type("action Docker.RemoteServers.$action ${h.node(names[0])} ${h.node(names[1])}") }
        run("StartContainer")
        // all requires each selected container to change, not just the first.
        h.await("both running") { ids.all { state(agent, it).running == true } }
        run("KillContainer")
        h.await("both killed") { ids.all { state(agent, it).running == false } }
      }
    }
    finally {
      ids.forEach { runCatching { agent.dockerClient.removeContainerCmd(it).withForce(true).exec() } }
      agent.disconnect()
    }
  }

  /** C4: processes of a running container and its inspect output open as tabs with the engine's JSON. */
  @Test
  fun `processes and inspect of a container`() {
    val agent = runBlocking { TestEngine.connect() }
    val name = "h-actions-c4-${System.nanoTime()}"
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).withCmd("/bin/busybox", "sleep", "600").exec().id
    // Started beforehand, since the process list is read from a running container.
    agent.dockerClient.startContainerCmd(id).exec()
    try {
      EngineHost().use { h ->
        val node = h.node(name)
        // Marks the current output length so only text printed after the action is searched.
        var mark = h.printed.length
        h.await("processes enabled") { "not available" !in h.type("action Docker.RemoteServers.ShowContainerProcesses $node") }
        var printed = h.awaitPrinted("[tab] Processes", mark)
        assertContains(printed, "sleep 600")
        // Exactly one "Titles" key means the process table was printed once since the mark.
        assertEquals(1, Regex("\"Titles\"").findAll(printed).count(), printed)
        mark = h.printed.length
        h.type("action Docker.RemoteServers.InspectContainerOrImage $node")
        printed = h.awaitPrinted("[tab] Inspection", mark)
        // The inspect output must carry this container's id.
        assertContains(printed, "\"Id\" : \"$id\"")
      }
    }
    finally {
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
    }
  }

  /** C6: an env var added on the container's dashboard recreates the container with it, its other vars kept; the tree shows one node. */
  @Test
  fun `env var added on the dashboard`() {
    val agent = runBlocking { TestEngine.connect() }
    val name = "h-actions-c6-${System.nanoTime()}"
    // FOO=1 is the existing variable that must survive the recreation.
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).withEnv("FOO=1").withCmd("/bin/busybox", "sleep", "600").exec().id
    try {
      EngineHost().use { h ->
        h.type("details ${h.node(name)}", "wait 1") // the node is selected: its log tab attaches (and takes the focus)
        // Polls until the dashboard lists FOO, so the env table has loaded before Add is pressed.
        h.await("the env var list") { "FOO" in h.type("details ${h.node(name)} Dashboard") }
        // Answers the Add prompts with the name BAR and the value 2.
        ConsoleIO.input = "BAR\n2\n".reader().buffered()
        h.type("press ${h.node(name)} Add")
        // Looked up by name, since the recreated container keeps the name but gets a new id;
        // runCatching covers the moment when no container has that name.
        h.await("the recreated container") { runCatching { agent.dockerClient.inspectContainerCmd(name).exec().id != id }.getOrDefault(false) }
        val env = agent.dockerClient.inspectContainerCmd(name).exec().config.env!!.toList()
        assertContains(env, "FOO=1")
        assertContains(env, "BAR=2")
        // Counts rows for this name followed by a space; exactly one means the old container's
        // node is gone.
        h.await("one node") { Regex("\\d+\\. ${Regex.escape(name)} ").findAll(h.type("services")).count() == 1 }
      }
    }
    finally {
      ConsoleIO.input = null
      runCatching { agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
      agent.disconnect()
    }
  }

  /** C6: a running container recreated with a host port that is taken fails to start; the tree then shows the new container alone, not running. */
  @Test
  fun `port binding on a running container whose host port is taken`() {
    val agent = runBlocking { TestEngine.connect() }
    val name = "h-actions-c6-taken-${System.nanoTime()}"
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).withCmd("/bin/busybox", "sleep", "600").exec().id
    agent.dockerClient.startContainerCmd(id).exec()
    try {
      // Keeps the socket open so its port stays taken while the recreated container tries to bind
      // it.
      java.net.ServerSocket(0).use { taken ->
        EngineHost().use { h ->
          h.type("details ${h.node(name)}", "wait 1")
          h.await("the dashboard") { "Port bindings" in h.type("details ${h.node(name)} Dashboard") }
          // Same answers as in the port-binding test below, with the taken port as the host port.
          ConsoleIO.input = "80\n\ny\n${taken.localPort}\n\n\n".reader().buffered()
          // Add 2 presses the dashboard's second Add, the one for port bindings.
          h.type("press ${h.node(name)} Add 2")
          h.await("the recreated container") { runCatching { agent.dockerClient.inspectContainerCmd(name).exec().id != id }.getOrDefault(false) }
          var nodes = emptyList<String>()
          // nodes is kept outside the lambda so a timeout message shows the last rows seen.
          h.await("one node, not running", detail = { "$nodes" }) {
            nodes = Regex("\\d+\\. ${Regex.escape(name)} .*").findAll(h.type("services")).map { it.value }.toList()
            // One row without Running means the failed start left the new container stopped and
            // the old node gone.
            nodes.size == 1 && "Running" !in nodes[0]
          }
        }
      }
    }
    finally {
      ConsoleIO.input = null
      runCatching { agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
      agent.disconnect()
    }
  }

  /** C6: a port binding added through the dashboard's second Add (Port bindings) recreates the container with it. */
  @Test
  fun `port binding added on the dashboard`() {
    val agent = runBlocking { TestEngine.connect() }
    val name = "h-actions-c6-port-${System.nanoTime()}"
    agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).withCmd("/bin/busybox", "sleep", "600").exec()
    // Takes a port the system handed out and then released at once, so it is free when the binding
    // is made.
    val hostPort = java.net.ServerSocket(0).use { it.localPort }
    try {
      EngineHost().use { h ->
        h.type("details ${h.node(name)}", "wait 1")
        h.await("the dashboard") { "Port bindings" in h.type("details ${h.node(name)} Dashboard") }
        // container port, no host ip, a host port, tcp, not udp
        ConsoleIO.input = "80\n\ny\n$hostPort\n\n\n".reader().buffered()
        h.type("press ${h.node(name)} Add 2")
        // Falls back to an empty map while no container has the name or no bindings are set, so
        // the wait keeps polling.
        fun bindings() = runCatching { agent.dockerClient.inspectContainerCmd(name).exec().hostConfig.portBindings?.bindings.orEmpty() }.getOrDefault(emptyMap())
        h.await("the recreated container with the port") { bindings().isNotEmpty() }
        // Both single calls fail if port 80 has no binding or more than one.
        assertEquals("$hostPort", bindings().entries.single { it.key.port == 80 }.value.single().hostPortSpec)
      }
    }
    finally {
      ConsoleIO.input = null
      runCatching { agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
      agent.disconnect()
    }
  }

  /** C7: Select Image on a container selects its image's node in the Services view. */
  @Test
  fun `select the image of a container`() {
    val agent = runBlocking { TestEngine.connect() }
    val name = "h-actions-c7-${System.nanoTime()}"
    // Never started: Select Image is expected to work on a container that was only created.
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).exec().id
    try {
      EngineHost().use { h ->
        h.type("action Docker.RemoteServers.SelectContainerImage ${h.node(name)}")
        // Matches the host's Services selection line that names the test image; the whole output
        // is shown on timeout.
        h.await("image selected", detail = { h.printed }) { Regex("""\[services] selected .*${Regex.escape(TestEngine.IMAGE)}""").containsMatchIn(h.printed) }
      }
    }
    finally {
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
    }
  }
}
