/*
 * Applies a container event to the runtime already tracked for that container. The event kind is
 * mapped to a status and set on that runtime. For Die or Stop, the container is then fetched again
 * from the agent and passed to updateOrCreateContainerRuntime with true.
 */
package com.intellij.docker

import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.events.DockerEvent.Container.Die
import com.intellij.docker.agent.events.DockerEvent.Container.Healthy
import com.intellij.docker.agent.events.DockerEvent.Container.Kill
import com.intellij.docker.agent.events.DockerEvent.Container.Pause
import com.intellij.docker.agent.events.DockerEvent.Container.Restart
import com.intellij.docker.agent.events.DockerEvent.Container.Stop
import com.intellij.docker.agent.events.DockerEvent.Container.Unhealthy
import com.intellij.docker.agent.events.DockerEvent.Container.Unpause
import com.intellij.docker.utils.getOrNullAndLogException

internal class DockerRuntimesManagerClosure4x4(
  private val manager: DockerRuntimesManager,
  private val e: DockerEvent,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Only containers already in myContainers are touched, and an event whose elementId is absent
    // there does nothing. A container event kind not listed below throws IllegalStateException.
    manager.myContainers[e.elementId]?.let { rt ->
      val status: DockerContainerStatus = when (e as DockerEvent.Container) {
        is Pause -> DockerContainerStatus.Paused()
        is Unpause, is Restart -> DockerContainerStatus.Up.Running()
        is Kill -> DockerContainerStatus.Stopping()
        is Die, is Stop -> DockerContainerStatus.Stopped()
        is Healthy -> DockerContainerStatus.Up.Healthy()
        is Unhealthy -> DockerContainerStatus.Up.Unhealthy()
        else -> throw IllegalStateException()
      }
      rt.setStatus(status)
      // a stopped container is reloaded from the agent to refresh its runtime
      if (e is Die || e is Stop) {
        // The status is set before this reload, so the runtime shows Stopped even when
        // findContainer yields null and no update follows.
        manager.context.agent.findContainer(e.elementId).getOrNullAndLogException(DockerRuntimesManager.logger)?.let { container ->
          manager.updateOrCreateContainerRuntime(container, true)
        }
      }
    }
  }
}
