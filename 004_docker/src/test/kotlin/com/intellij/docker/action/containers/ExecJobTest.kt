/*
 * Drives the exec popup and a root terminal on a running test container through the console host.
 * It checks both the printed output and the project's saved exec commands. The steps must run in
 * order: the first Create and Exec prints its output and saves the command, and the next popup
 * must list that command first and run it again. Only then is a terminal tab opened and fed a
 * typed line.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.settings.DockerExecCommandsManager
import host.ConsoleIO
import java.io.BufferedReader
import java.io.StringReader
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(120)
class ExecJobTest {
  /** C3: create-and-exec saves the command and prints its output; the saved command runs again from the popup; a root terminal takes typed lines. */
  @Test
  fun `exec commands and a terminal in a running container`() {
    val agent = runBlocking { TestEngine.connect() }
    val name = "h-files-c3-${System.nanoTime()}"
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).withCmd("/bin/busybox", "sleep", "600").exec().id
    agent.dockerClient.startContainerCmd(id).exec()
    try {
      EngineHost().use { h ->
        val node = h.node(name)
        var printed: String
        // Start of the output that awaitPrinted searches; each step resets it to the current
        // length before acting.
        var mark = 0
        fun awaitPrinted(what: String) = h.awaitPrinted(what, mark)
        // Retries until the node offers the action, in case the tree does not yet show the
        // container as running.
        h.await("exec enabled") { "not available" !in h.type("action Docker.RemoteServers.ExecInContainer $node") }
        printed = h.type("wait 0.5", "popup")
        assertContains(printed, "1. Create and Exec")
        // Supplies the command that the Create and Exec prompt asks for.
        ConsoleIO.input = BufferedReader(StringReader("/bin/busybox echo exec-says-hi\n"))
        mark = h.printed.length
        h.type("popup 1")
        awaitPrinted("exec-says-hi")
        // The command must be saved exactly once, as typed.
        assertEquals(listOf("/bin/busybox echo exec-says-hi"), DockerExecCommandsManager.getInstance(h.host.project).commands.map { it.command })

        // the saved command is the popup's first row now
        printed = h.type("action Docker.RemoteServers.ExecInContainer $node", "wait 0.5", "popup")
        assertContains(printed, "1. /bin/busybox echo exec-says-hi")

        mark = h.printed.length
        h.type("popup 1")
        awaitPrinted("exec-says-hi")

        mark = h.printed.length
        h.type("action Docker.RemoteServers.CreateTerminal.AsRoot $node")
        awaitPrinted("[tab] Terminal 1")
        // typed once the terminal's pipe is attached
        mark = h.printed.length
        // Retries while the host reports no terminal. The expansions show the line ran in a shell
        // as root: $((40+2)) gives 42 and id -u gives 0.
        h.await("terminal") { "No terminal" !in h.type("terminal /bin/busybox echo typed-\$((40+2)) \$(/bin/busybox id -u)") }
        awaitPrinted("typed-42 0")
      }
    }
    finally {
      ConsoleIO.input = null
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
    }
  }
}
