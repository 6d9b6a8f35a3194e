/*
 * Connects a DockerAgentImpl to the engine through sockets opened by running podman, where podman
 * is a script aimed at the test engine, then lists images over that connection. A second test
 * checks which CLI createPodmanDockerCli returns for a named system connection and for a direct
 * one.
 */
package com.intellij.docker.podman

import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.client.ProcessBasedDummySocket
import com.intellij.docker.agent.impl.DockerAgentImpl
import com.intellij.docker.cli.PodmanCliExecutor
import com.intellij.docker.cli.createPodmanDockerCli
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The podman connection's fallback: the engine reached through `podman system dial-stdio`, one relay process per request. */
class RelayedEngineTest {
  @Test
  fun `the engine answers through podman's dial-stdio relay`() = runBlocking<Unit> {
    // podman pointed at the engine's socket, as a podman whose service is that engine
    val dir = Files.createTempDirectory("podmanRelay")
    val podman = dir.resolve("podman")
    // The script sets CONTAINER_HOST to the engine's address and execs the real podman with all
    // arguments passed on.
    Files.writeString(podman, "#!/bin/sh\nCONTAINER_HOST='${TestEngine.dockerHost}' exec podman \"$@\"\n")
    // PodmanCliExecutor runs the script by its path, so it must be executable.
    podman.toFile().setExecutable(true)
    val podmanCli = PodmanCliExecutor(podman.toString())
    val relay = DockerAgentConfig.WithConnectionViaSocket {
      // Each socket is a ProcessBasedDummySocket whose process comes from
      // PodmanServiceGetDockerAgentConfigClosure2x1x1, invoked in a nested runBlocking.
      ProcessBasedDummySocket { runBlocking { PodmanServiceGetDockerAgentConfigClosure2x1x1(podmanCli).invoke(this) } }
    }
    val agent = DockerAgentImpl(CoroutineScope(SupervisorJob() + Dispatchers.IO))
    agent.connect(relay, TestEngine.cliFacade, DockerAuthProvider.Creator { DockerAuthProvider.Default(TestEngine.cliFacade, it) })
    try {
      // Passes only if the engine's test image appears among the repo tags fetched over the relay.
      assertTrue(agent.obtainImages().getOrThrow().any { TestEngine.IMAGE in it.imageRepoTags })
    }
    finally {
      // The agent is disconnected before the script's directory is deleted.
      agent.disconnect()
      dir.toFile().deleteRecursively()
    }
  }

  @Test
  fun `a named podman connection is chosen through the CLI environment`() {
    val cli = createPodmanDockerCli(PodmanCliExecutor("podman"), PodmanInstanceConnection.SystemConnection("remote"))
    // For a named system connection the executable path stays plain "podman".
    assertEquals("podman", cli.exePath)
    assertTrue(createPodmanDockerCli(PodmanCliExecutor("podman"), PodmanInstanceConnection.Direct) is com.intellij.docker.cli.DirectPodmanDockerCli)
  }
}
