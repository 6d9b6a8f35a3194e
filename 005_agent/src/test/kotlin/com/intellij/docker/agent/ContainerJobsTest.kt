/*
 * Integration tests of container jobs against a live engine: state changes seen through the event
 * stream, an update that replaces the container, exec, attach and log pipes, and file copies in
 * both directions. Containers are created directly through the docker-java client, and the agent's
 * container objects are then found by id. Every test removes its containers with force in
 * `finally` and disconnects.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.TestEngine.IMAGE
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommand
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import org.junit.jupiter.api.Timeout
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@Timeout(90)
class ContainerJobsTest {
  /**
   * Suspends until the container's state flow holds a state that passes the predicate, and returns
   * at once if the current state passes already; it fails after 20 s.
   */
  private suspend fun DockerAgentContainer.awaitState(predicate: (DockerAgentContainerState) -> Boolean) =
    withTimeout(20_000) { containerState.first(predicate) }

  /**
   * Creates the container without starting it; the nanoTime suffix keeps names from clashing
   * between runs.
   */
  private fun create(agent: DockerAgent, vararg cmd: String, tty: Boolean = false): String =
    agent.dockerClient.createContainerCmd(IMAGE).withName("agent-test-${System.nanoTime()}").withTty(tty).withCmd(*cmd).exec().id

  @Test
  fun `container commands change its state, seen through the event stream`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val events = CopyOnWriteArrayList<DockerEvent>()
    // The listener is attached and the stream is confirmed live before the container is created,
    // so the Start and Pause events checked at the end are not missed.
    agent.attachEventListener { events += it }
    TestEngine.awaitEventStream(agent, events)
    val id = create(agent, "sleep", "600")
    var newId: String? = null
    try {
      val container = agent.obtainContainers().getOrThrow().single { it.containerId == id }
      // A container that has just been created, and not yet started, reads as Created.
      assertEquals(DockerAgentContainerState.Created, container.containerState.value)

      container.startContainer().await()
      container.awaitState { it is DockerAgentContainerState.Running }
      container.pauseContainer().await()
      container.awaitState { it == DockerAgentContainerState.Paused }
      container.unpauseContainer().await()
      container.awaitState { it is DockerAgentContainerState.Running }
      container.restartContainer().await()
      // After the restart the process list has to show the `sleep` command again.
      assertContains(container.computeProcessesJson().await(), "sleep")
      assertContains(container.inspectJson().await(), id)
      // The output has to hold both the stdout line and the stderr line.
      val output = container.captureExecOutput(arrayOf("sh", "-c", "echo out; echo err >&2"), true, null).await().decodeToString()
      assertContains(output, "out")
      assertContains(output, "err")

      container.updateContainer { it.withEnv("UPDATED=yes") }.await()
      // The update recreates the container; the Updated event carries the new id and is polled for
      // every 50 ms, and `single` demands exactly one such event.
      val updated = withTimeout(20_000) {
        while (events.none { it is DockerEvent.Container.Updated }) kotlinx.coroutines.delay(50)
        events.filterIsInstance<DockerEvent.Container.Updated>().single()
      }
      // The new id is stored at once, so `finally` removes the replacement even if a later step
      // fails.
      newId = updated.newId
      container.awaitState { it == DockerAgentContainerState.Gone }
      val replacement = agent.findContainer(updated.newId).getOrThrow()
      assertTrue(replacement.info!!.inspectResponse.config.env!!.contains("UPDATED=yes"))
      replacement.awaitState { it is DockerAgentContainerState.Running }

      // The wait is registered before the kill so that NEXT_EXIT catches the exit it causes; 137
      // is 128 plus SIGKILL's 9.
      val exit = replacement.waitContainer(WaitContainerCondition.NEXT_EXIT)
      replacement.killContainer().await()
      assertEquals(137, exit.await())
      replacement.awaitState { it == DockerAgentContainerState.Exited }
      // Asked after the exit, waitForExit still reports the same code.
      assertEquals(137, replacement.waitForExit().await())

      replacement.deleteContainer().await()
      replacement.awaitState { it == DockerAgentContainerState.Gone }
      assertFailsWith<ApiTaskException> { agent.findContainer(updated.newId).getOrThrow() }
      assertTrue(events.any { it == DockerEvent.Container.Start(id) } && events.any { it == DockerEvent.Container.Pause(id) })
    }
    finally {
      // Each removal is wrapped on its own, so one failure does not skip the other;
      // `listOfNotNull` drops newId when no update happened.
      listOfNotNull(id, newId).forEach { runCatching { agent.dockerClient.removeContainerCmd(it).withForce(true).exec() } }
      agent.disconnect()
    }
  }

  @Test
  fun `exec, attach and log pipes carry the container's output`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val id = create(agent, "sh", "-c", "echo started; while true; do echo tick; sleep 1; done")
    try {
      val container = agent.findContainer(id).getOrThrow()
      container.startContainer().await()

      // Gathers output chunks until the text appears, since one marker can arrive over several
      // chunks.
      suspend fun com.intellij.docker.agent.terminal.pipe.SimpleTerminalPipe.readUntil(text: String): String = withTimeout(20_000) {
        val seen = StringBuilder()
        while (text !in seen) seen.append(outToTerminalChannel.receive().decodeToString())
        seen.toString()
      }

      val log = container.showLog(false, 100).await()
      log.readUntil("started")
      log.close()
      val attached = container.attach().await()
      attached.readUntil("tick")
      attached.close()
      val exec = container.exec(arrayOf("sh", "-c", "echo from-exec"), "/tmp", null, listOf("A=1")).await()
      exec.readUntil("from-exec")
      exec.close()

      // The environment variable and working directory must reach the command: `$A` prints 42 and
      // `pwd` prints /tmp, and empty lines are dropped before comparing.
      val result = container.execCommand("sh", "-c", "echo \$A; pwd", workingDir = "/tmp", envVars = listOf("A=42")).await()
      assertEquals(0, result.exitCode)
      assertEquals(listOf("42", "/tmp"), result.stdOut.filter { it.isNotEmpty() })
    }
    finally {
      agent.dockerClient.removeContainerCmd(id).withForce(true).exec()
      agent.disconnect()
    }
  }

  @Test
  fun `files are copied into and out of a container`() = runBlocking<Unit> {
    val agent = TestEngine.connect()
    val id = create(agent, "sleep", "600")
    val localDir = kotlin.io.path.createTempDirectory("agent-copy")
    try {
      val container = agent.findContainer(id).getOrThrow()
      container.startContainer().await()
      // The parent folder /tmp/deep does not exist beforehand, so this copy has to create it.
      container.copyContentToContainer("content".toByteArray(), "/tmp/deep/one.txt")
      assertEquals("content", container.readFileContent("/tmp/deep/one.txt"))

      val local = localDir.resolve("two.txt").also { it.toFile().writeText("via cli") }
      container.copyFileToContainer(local, "/tmp/two.txt")
      assertEquals("via cli", container.readFileContent("/tmp/two.txt"))

      localDir.resolve("three.txt").toFile().writeText("via archive")
      container.copyArchiveToContainerAsync("/tmp", localDir.resolve("three.txt").toString()).await()
      assertEquals("via archive", container.readFileContent("/tmp/three.txt"))

      val names = mutableListOf<String>()
      // getTarEntries does not close its input, so `use` closes the archive stream; entry names
      // start at the copied folder, and sorting removes any dependence on order.
      container.copyArchiveFromContainer("/tmp/deep").await().use { input ->
        com.intellij.docker.agent.util.TarCompressionUtil.getTarEntries(input).collect { names += it.entry.name }
      }
      assertEquals(listOf("deep/", "deep/one.txt"), names.sorted())
    }
    finally {
      agent.dockerClient.removeContainerCmd(id).withForce(true).exec()
      localDir.toFile().deleteRecursively()
      agent.disconnect()
    }
  }
}
