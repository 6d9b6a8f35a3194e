package com.intellij.docker.podman

import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.client.ProcessBasedDummySocket
import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.docker.cli.PodmanCliExecutor
import com.intellij.docker.cli.createPodmanDockerCli
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The podman connection's fallback: the engine reached through a relay process's stdio (`system dial-stdio`). */
class RelayedEngineTest {
  @Test
  fun `the engine answers through a dial-stdio relay, one process per request`() = runBlocking<Unit> {
    val relay = DockerAgentConfig.WithConnectionViaSocket {
      ProcessBasedDummySocket {
        ProcessBuilder("docker", "system", "dial-stdio").apply { environment()["DOCKER_HOST"] = TestEngine.dockerHost }.start()
      }
    }
    val agent = DockerAgentImpl(CoroutineScope(SupervisorJob() + Dispatchers.IO))
    agent.connect(relay, TestEngine.cliFacade, DockerAuthProvider.Creator { DockerAuthProvider.Default(TestEngine.cliFacade, it) })
    try {
      assertTrue(agent.obtainImages().getOrThrow().any { TestEngine.IMAGE in it.imageRepoTags })
    }
    finally {
      agent.disconnect()
    }
  }

  @Test
  fun `a named podman connection is chosen through the CLI environment`() {
    val cli = createPodmanDockerCli(PodmanCliExecutor("podman"), PodmanInstanceConnection.SystemConnection("remote"))
    assertEquals("podman", cli.exePath)
    assertTrue(createPodmanDockerCli(PodmanCliExecutor("podman"), PodmanInstanceConnection.Direct) is com.intellij.docker.cli.DirectPodmanDockerCli)
  }
}
