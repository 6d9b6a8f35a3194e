/*
 * Integration tests of the ways the agent reaches an engine: a local TCP port served by `docker
 * system dial-stdio` processes, a socket factory the agent calls itself, and a socket path with
 * nothing behind it. The tests run against the TestEngine host and image. Each `finally` undoes
 * what its test started, so a failed assertion still closes the forwarder, removes the container
 * and disconnects.
 */
package com.intellij.docker.agent

import com.github.dockerjava.transport.UnixSocket
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.impl.DockerAgentImpl
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(60)
class ConnectionJobsTest {
  @Test
  fun `the forwarder serves the engine API on a TCP port through docker system dial-stdio`() = runBlocking<Unit> {
    // A SupervisorJob keeps one failing child from cancelling the forwarder's other jobs; the
    // scope is cancelled in `finally`.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The lambda receives the CLI command and starts it with DOCKER_HOST set to the test engine,
    // so every dial-stdio process talks to that engine; the call gives back the forwarded
    // connection info and a closeable that stops the forwarder.
    val (info, closeable) = scope.startDockerSocketForwarder { command ->
      ProcessBuilder(command).apply { environment()["DOCKER_HOST"] = TestEngine.dockerHost }.start()
    }
    try {
      assertTrue(info.apiUrl!!.startsWith("tcp://localhost:"))
      val agent = TestEngine.connect(info.apiUrl!!)
      assertTrue(agent.isConnected)
      // Each request opens a new connection, and with it a new dial-stdio process.
      assertTrue(agent.obtainImages().getOrThrow().any { TestEngine.IMAGE in it.imageRepoTags })
      assertTrue(agent.obtainContainers().isSuccess)
      agent.disconnect()
    }
    finally {
      // The forwarder is closed before its scope is cancelled.
      closeable.close()
      scope.cancel()
    }
  }

  @Test
  fun `an engine is reached through sockets made on demand, one per request`() = runBlocking<Unit> {
    val path = TestEngine.dockerHost.removePrefix("unix://")
    // The lambda opens a fresh Unix socket on the engine's path each time it is called.
    val config = DockerAgentConfig.WithConnectionViaSocket { UnixSocket.get(path) }
    val agent = DockerAgentImpl(CoroutineScope(SupervisorJob() + Dispatchers.IO))
    agent.connect(config, TestEngine.cliFacade, DockerAuthProvider.Creator { DockerAuthProvider.Default(TestEngine.cliFacade, it) })
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName("agent-test-socket-${System.nanoTime()}")
      .withCmd("sh", "-c", "echo over-socket; sleep 600").exec().id
    try {
      assertTrue(agent.obtainImages().getOrThrow().any { TestEngine.IMAGE in it.imageRepoTags })
      val container = agent.findContainer(id).getOrThrow()
      container.startContainer().await()
      val log = container.showLog(false, 10).await()
      kotlinx.coroutines.withTimeout(20_000) {
        val seen = StringBuilder()
        // Log chunks can split the marker, so text is gathered until the marker appears; the 20 s
        // timeout stops the wait if it never does.
        while ("over-socket" !in seen) seen.append(log.outToTerminalChannel.receive().decodeToString())
      }
      log.close()
    }
    finally {
      agent.dockerClient.removeContainerCmd(id).withForce(true).exec()
      agent.disconnect()
    }
  }

  @Test
  fun `connecting to a missing socket fails with a message naming the host`() = runBlocking<Unit> {
    // The nanoTime suffix makes the socket path one that does not exist.
    val host = "unix://" + File(System.getProperty("java.io.tmpdir"), "no-such-engine-${System.nanoTime()}.sock").path
    val error = assertFailsWith<ApiTaskException> { TestEngine.connect(host) }
    // The whole message is compared, so the message must name the host exactly as it was given.
    assertEquals("Cannot connect to the Docker engine at $host", error.message)
  }
}
