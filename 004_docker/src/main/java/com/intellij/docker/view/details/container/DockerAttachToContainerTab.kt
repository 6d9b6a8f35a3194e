/*
 * A self-sufficient piped logging tab whose pipe is the terminal obtained by attaching to the
 * container. It is shown under the attached-console name at the given preferred position.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.view.details.DockerLoggingHandlerTab
import com.intellij.docker.view.details.DockerTabManager
import java.util.concurrent.CompletableFuture

class DockerAttachToContainerTab(manager: DockerTabManager,
                                 runtime: DockerApplicationRuntime,
                                 preferredPosition: Int) : DockerLoggingHandlerTab.Piped.SelfSufficient<DockerTerminalPipe>(manager,
                                                                                               runtime,
                                                                                               DockerBundle.messagePointer("AttachedConsoleTab.name"),
                                                                                               true, preferredPosition, true) {
  /**
   * Supplies the tab's pipe as a future that completes when the attach call delivers the terminal
   * pipe.
   */
  override fun producePipe(): CompletableFuture<DockerTerminalPipe> = (runtime as DockerApplicationRuntime).attach()

  override val makeFocusOnPipeChanged: Boolean = false
}
