package com.intellij.docker.agent

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(60)
class ConnectionJobsTest {
  @Test
  fun `the forwarder serves the engine API on a TCP port through docker system dial-stdio`() = runBlocking<Unit> {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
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
      closeable.close()
      scope.cancel()
    }
  }

  @Test
  fun `connecting to a missing socket fails with a message naming the host`() = runBlocking<Unit> {
    val host = "unix://" + File(System.getProperty("java.io.tmpdir"), "no-such-engine-${System.nanoTime()}.sock").path
    val error = assertFailsWith<ApiTaskException> { TestEngine.connect(host) }
    assertEquals("Cannot connect to the Docker engine at $host", error.message)
  }
}
