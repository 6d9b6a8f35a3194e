/*
 * Opens a new interactive shell tab in a running container, with the exec run as root or not
 * depending on the subclass. Each invocation adds a fresh tab, numbered one past the highest
 * number found in existing terminal tab titles, and selects it. The tab itself produces its exec
 * pipe.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.view.details.DockerLoggingHandlerTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.actionSystem.AnActionEvent
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

sealed class CreateTerminalAction : ContainerActionBase() {

  protected abstract val asRoot: Boolean

  override fun isEnabled(runtime: DockerApplicationRuntime) = runtime.isRunning

  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    val manager = runtime.tabManager
    val tab = CreateTerminalTab(manager, runtime, calculateTabIndex(manager).let { tabIndex ->
      DockerBundle.messagePointer("CreateTerminalAction.tab.title", tabIndex)
    })
    manager.addTab(tab)
    manager.selectContent(tab.content)
  }

  /**
   * Reads the first parenthesised number from each terminal tab's title and returns the maximum
   * plus one; titles without such a number are skipped. Gaps are not filled: with (1) and (3)
   * present the result is 4, not 2. With no terminal tabs the result is 1.
   */
  private fun calculateTabIndex(manager: DockerTabManager): Int {
    return manager
      .tabs
      .filterIsInstance<CreateTerminalTab>()
      .mapNotNull {
        Regex("\\((\\d+)\\)").find(it.title.get())?.groups?.get(1)?.value?.toIntOrNull()
      }
      .maxOrNull()
      ?.plus(1)
    ?: 1
  }

  class AsRoot : CreateTerminalAction() {
    override val asRoot = true
  }

  class AsContainerUser : CreateTerminalAction() {
    override val asRoot = false
  }

  /**
   * In the shell command, || exit 0 keeps a bash session that ends with a non-zero status from
   * dropping into sh afterwards.
   */
  private inner class CreateTerminalTab(manager: DockerTabManager, runtime: DockerApplicationRuntime, title: Supplier<String>)
    : DockerLoggingHandlerTab.Piped.SelfSufficient<DockerTerminalPipe>(manager, runtime, title, makeFocusOnInit = true) {

    /**
     * The tab takes focus when it is created but not again when its pipe is replaced.
     */
    override val makeFocusOnPipeChanged = false

    // Start bash when the container has it, otherwise fall back to sh
    override fun producePipe(): CompletableFuture<DockerTerminalPipe> =
      runtime.exec(
        "/bin/sh -c \"[ -e /bin/bash ] && (/bin/bash || exit 0) || /bin/sh\"",
        asRoot
      )
  }
}
