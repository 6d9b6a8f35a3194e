/*
 * End-to-end tests against a real agent process started by the fixture. They cover session info
 * and log levels, processes over pipes and a terminal, environment modes and PATH lookup. They
 * also cover external CLI runs served in this JVM, the TCP and multi-connection transports, a
 * protocol mismatch and the environment fallback. Each test starts its own agent and closes it, so
 * a failed assertion still kills the process.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelExecApi.EnvironmentVariablesOptions
import com.intellij.platform.eel.EelExecApi.EnvironmentVariablesOptions.Mode
import com.intellij.platform.eel.ExecuteProcessOptionsBuilder
import com.intellij.platform.ijent.impl.proto.testRequest
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class GrpcIjentSessionTest {
  // J1: a session over the agent's stdio reads the agent's info and user home, answers the test call and takes log levels.
  @Test
  fun `session reads info and sets log levels`() {
    Agent.start().use { agent ->
      runBlocking {
        val info = agent.api.ijentProcessInfo
        // The pid the agent reports must match the one this JVM started.
        assertEquals(agent.process.pid(), info.pid.value)
        assertEquals(System.getProperty("user.home"), agent.api.userInfo.home.toString())
        assertEquals("ping", (agent.session as IjentSessionImpl).test(testRequest { payload = "ping" }).payload)
        agent.session.updateLogLevel()
        // The agent's stderr is read on another thread: give its line a moment to arrive.
        val logged = { synchronized(agent.stderrLines) { agent.stderrLines.count { it.startsWith("[ijent] log levels: global=info") } } }
        // Polls up to 50 times at 100 ms, about 5 seconds, and stops waiting once two matching
        // lines are seen.
        repeat(50) { if (logged() < 2) kotlinx.coroutines.delay(100) }
        assertEquals(2, logged(), agent.stderrLines.toString())
        assertTrue(agent.session.isRunning())
      }
    }
  }

  // J2: processes with stdin, stdout, stderr, exit code and a terminal size; environments; executables on PATH.
  @Test
  fun `exec runs processes and reads environments`() {
    Agent.start().use { agent ->
      runBlocking {
        val exec = agent.api.exec
        // The script reads one line from stdin, writes to stdout and stderr, and exits with 3,
        // which covers all three pipes and the exit code.
        val process = exec.spawnProcess(ExecuteProcessOptionsBuilder("/bin/sh").args(listOf("-c", "read x; echo \"got \$x\"; echo oops >&2; exit 3")).build())
        process.stdin.send(ByteBuffer.wrap("hello\n".toByteArray()))
        // Closing stdin finishes the input; readText then waits for stdout to reach EOF, which
        // comes when the script exits.
        process.stdin.close(null)
        assertEquals("got hello\n", process.stdout.readText())
        assertEquals("oops\n", process.stderr.readText())
        assertEquals(3, process.exitCode.await())

        // Pty(100, 30, ...) gives 100 columns and 30 rows, and stty size prints rows first, hence
        // the expected "30 100".
        val pty = exec.spawnProcess(ExecuteProcessOptionsBuilder("/bin/sh").args(listOf("-c", "stty size")).interactionOptions(EelExecApi.Pty(100, 30, false)).build())
        assertEquals("30 100", pty.stdout.readText().trim())
        assertEquals(0, pty.exitCode.await())

        val minimal = exec.environmentVariables(EnvironmentVariablesOptions(Mode.MINIMAL)).deferred.await()
        // The agent inherits this JVM's environment through ProcessBuilder, so MINIMAL should show
        // the same PATH.
        assertEquals(System.getenv("PATH"), minimal["PATH"])
        val login = exec.environmentVariables(EnvironmentVariablesOptions(Mode.LOGIN_NON_INTERACTIVE)).deferred.await()
        assertEquals(System.getProperty("user.home"), login["HOME"])
        val viaShell = exec.environmentVariables(EnvironmentVariablesOptions(Mode.LOGIN_INTERACTIVE_VIA_SHELL)).deferred.await()
        assertEquals(System.getProperty("user.home"), viaShell["HOME"])

        assertTrue(exec.findExeFilesInPath("sh").any { it.toString().endsWith("/sh") })
        assertEquals(emptyList(), exec.findExeFilesInPath("no-such-program-here"))
      }
    }
  }

  // J2: a created external CLI file, when run, is served by the IDE's processor: arguments, stdin, stdout, exit code.
  @Test
  fun `external CLI runs are served by the IDE`() {
    Agent.start().use { agent ->
      runBlocking {
        val exec = agent.api.exec
        val cli = exec.createExternalCli(EelExecApi.ExternalCliOptions("ijent-test-"))
        // The consumer runs concurrently so that invocations are served while the test drives the
        // process; it is cancelled at the end.
        val consumer = launch {
          cli.consumeInvocations { run ->
            val input = run.stdin.readText()
            // Echoing the arguments and stdin as "a,b:in" lets the assertion below check that both
            // reached the handler.
            run.stdout.send(ByteBuffer.wrap("${run.args.joinToString(",")}:$input".toByteArray()))
            // The spawned process is expected to report 7, the code given to exit here.
            run.exit(7)
            0
          }
        }
        val process = exec.spawnProcess(ExecuteProcessOptionsBuilder(cli.path.toString()).args(listOf("a", "b")).build())
        process.stdin.send(ByteBuffer.wrap("in".toByteArray()))
        process.stdin.close(null)
        assertEquals("a,b:in", process.stdout.readText())
        assertEquals(7, process.exitCode.await())
        consumer.cancel()
      }
    }
  }

  @Test
  fun `the legacy exchange picks TCP when the strategy asks for it`() {
    // Binding port 0 yields a free port, which is released at once so the agent can listen on it.
    val port = ServerSocket(0).use { it.localPort }
    val strategy = IjentConnectionStrategy.Tcp(IjentConnectionStrategy.TcpEndpoint("127.0.0.1", port))
    Agent.start(args = listOf("grpc-server", "--tcp-port", port.toString()), strategy = strategy).use { agent ->
      assertEquals(agent.process.pid(), agent.api.ijentProcessInfo.pid.value)
      // The agent's stderr confirms the transport it chose.
      assertTrue("[ijent] transport: tcp" in agent.stderrLines, agent.stderrLines.toString())
    }
  }

  @Test
  fun `the multiple connections mode talks over stdio without the exchange`() {
    // The property is set for this test only and cleared in finally, so later tests don't inherit
    // it.
    System.setProperty("ijent.multiple.connections.mode", "true")
    try {
      Agent.start(args = listOf("grpc-server", "--multiple-connections")).use { agent ->
        assertEquals(agent.process.pid(), agent.api.ijentProcessInfo.pid.value)
        // A non-null coordinator shows the session was built in multi-connection mode.
        assertNotNull((agent.session as IjentSessionImpl).coordinator)
      }
    }
    finally {
      System.clearProperty("ijent.multiple.connections.mode")
    }
  }

  @Test
  fun `an agent of another protocol gets no session`() {
    // A mismatching protocol hash in the agent's environment should make start fail; close runs
    // only if start unexpectedly succeeds.
    val e = assertFailsWith<IllegalStateException> { Agent.start(env = mapOf("IJENT_PROTOCOL_HASH" to "0000")).close() }
    assertTrue("protocol hash mismatch" in e.message!!, e.message)
  }

  @Test
  fun `DEFAULT environment falls back to MINIMAL when the login shell fails`() {
    // With /bin/false as SHELL, the login shell exits without printing an environment.
    Agent.start(env = mapOf("SHELL" to "/bin/false")).use { agent ->
      runBlocking {
        val exec = agent.api.exec
        assertFailsWith<EelExecApi.EnvironmentVariablesException> {
          exec.environmentVariables(EnvironmentVariablesOptions(Mode.LOGIN_NON_INTERACTIVE)).deferred.await()
        }
        // DEFAULT must then equal MINIMAL, and SHELL still shows the value from the agent's
        // environment.
        val default = exec.environmentVariables(EnvironmentVariablesOptions(Mode.DEFAULT)).deferred.await()
        assertEquals(exec.environmentVariables(EnvironmentVariablesOptions(Mode.MINIMAL)).deferred.await(), default)
        assertEquals("/bin/false", default["SHELL"])
      }
    }
  }
}
