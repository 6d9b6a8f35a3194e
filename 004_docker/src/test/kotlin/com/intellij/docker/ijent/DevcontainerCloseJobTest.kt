package com.intellij.docker.ijent

import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.DevcontainerBuildingFacade
import com.intellij.docker.utils.getDockerServers
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.eel.provider.getEelDescriptor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(120)
class DevcontainerCloseJobTest {
  /** I4: a project opened inside a dev container (as the native open strategy opens it) stops the container when it closes, here as the host quits. */
  @Test
  fun `closing a project inside a dev container stops the container`() {
    val agent = runBlocking { TestEngine.connect() }
    val devcontainerId = "%012x".format(System.nanoTime() and 0xffffffffffffL)
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName("close10-i4-$devcontainerId").withStopSignal("SIGKILL")
      .withLabels(mapOf(Devcontainer.WORKSPACE_PATH_LABEL to "/workspace", DevcontainerBuildingFacade.DEVCONTAINER_ID_LABEL to devcontainerId))
      .withCmd("/bin/busybox", "sleep", "600").exec().id
    agent.dockerClient.startContainerCmd(id).exec()
    try {
      val h = EngineHost()
      val printed = runBlocking {
        val server = getDockerServers().first()
        getDevcontainerById(server, DockerEelPathFormat.ContainerIdentifier.DevcontainerId(devcontainerId))!!.openProject("/workspace", server)
        h.type("wait 0.2")
      }
      val opened = ProjectManager.getInstance().openProjects.last()
      assertTrue(opened.getEelDescriptor() is DockerDevcontainerEelDescriptor, printed)
      assertEquals(true, agent.dockerClient.inspectContainerCmd(id).exec().state.running)
      h.type("quit")
      h.close()
      assertEquals(false, agent.dockerClient.inspectContainerCmd(id).exec().state.running)
    }
    finally {
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
    }
  }
}
