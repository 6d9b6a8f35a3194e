/*
 * Provides a log tab whose content comes from the container log pipe, and decides when a pipe
 * change should pull focus to the tab by tracking the agent container's id between calls.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.runtimes.DockerDeferredRuntime.Companion.getDeploymentTask
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.pipe.DockerLogPipe
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerContainerRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntime.Companion.getDeferredRuntime
import com.intellij.docker.settings.DockerConsoleSettings
import com.intellij.docker.view.details.DockerLoggingHandlerTab
import com.intellij.docker.view.details.DockerTabManager
import java.util.concurrent.CompletableFuture

class DockerContainerLogTab(tabManager: DockerTabManager,
                            runtime: DockerApplicationRuntime,
                            preferredPosition: Int? = null) : DockerLoggingHandlerTab.Piped.SelfSufficient<DockerLogPipe>(tabManager, runtime,
                                                                                                                         DockerBundle.messagePointer(
                                                                                                                           "ContainerLogTab.title"),
                                                                                                                         false,
                                                                                                                         preferredPosition) {
  /**
   * Remembers the agent container id last seen, so a new container can be detected on the next
   * check.
   */
  private var myLastAgentContainerId: String = runtime.agentContainer.containerId
  private val mySettings = DockerConsoleSettings.getInstance()

  override val makeFocusOnPipeChanged: Boolean
    get() {
      val deferredRuntime = runtime.getDeferredRuntime()
      // For a deployment that attaches to the container, or that has no configuration, focus never
      // moves.
      deferredRuntime?.let{ val configuration =
        deferredRuntime.getDeploymentTask()?.configuration as DockerDeploymentConfiguration?
        if (configuration == null || configuration.isAttachToContainerNeeded) return false
      }
      val agentContainerId = runtime.agentContainer.containerId

      // True only when the id matches the last check; with A stored, seeing B returns false and
      // stores B, and seeing B again returns true.
      return (myLastAgentContainerId == agentContainerId)
        .also { if (!it) myLastAgentContainerId = agentContainerId }
    }

  override fun producePipe(): CompletableFuture<DockerLogPipe> {
    // The folding preference from console settings is read again each time a pipe is created.
    return DockerContainerRuntime.showLog(runtime, mySettings.enableFoldingForLogConsole)
  }
}
