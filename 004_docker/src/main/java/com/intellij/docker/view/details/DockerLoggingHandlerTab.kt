/*
 * Shows a logging handler's console inside a logs panel on a details tab. Piped adds a pipe that
 * feeds that handler, and SelfSufficient produces the pipe itself. When a produced pipe arrives,
 * attachPipe runs on the EDT and builds a terminal or a log console depending on the pipe type. It
 * then arranges for the pipe to close once the handler is disposed, and hands the handler to
 * attachLoggingHandler, which ties it to the tab and shows it. SelfSufficient creates its pipe on
 * the first refresh and creates a new one whenever the agent reports a container start for its
 * runtime id.
 */
package com.intellij.docker.view.details

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.pipe.DockerLogPipe
import com.intellij.docker.agent.terminal.pipe.DockerBasePipe
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.ui.utils.createTerminal
import com.intellij.docker.utils.thenApplyAsyncOnEdt
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase
import com.intellij.ui.content.Content
import com.intellij.util.concurrency.SynchronizedClearableLazy
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import javax.swing.JComponent
import kotlinx.coroutines.launch

open class DockerLoggingHandlerTab<R : DockerRuntime> @JvmOverloads constructor(
  tabManager: DockerTabManager, runtime: R,
  override val title: Supplier<String>,
  override val isClosable: Boolean = true,
  preferredPosition: Int? = null,
) : DockerDetailsTab<R>(tabManager, runtime, preferredPosition) {

  /**
   * Created on first use, by either createComponent or attachLoggingHandler.
   */
  private val myLogsPanel: DockerLogsPanel by lazy { DockerLogsPanel() }


  /**
   * Set by dispose and read by attachLoggingHandler; volatile so a write on one thread is visible
   * to reads on others.
   */
  @Volatile
  private var myIsDisposed = false

  final override fun dispose() {
    myIsDisposed = true
  }

  override fun createComponent(): JComponent = myLogsPanel.mainPanel

  @RequiresEdt
  fun attachLoggingHandler(loggingHandler: LoggingHandlerBase) {
    // After disposal the handler is neither registered under the tab nor shown in the panel.
    if (myIsDisposed) return
    // Ties the handler's lifetime to the tab, so disposing the tab disposes the handler, which in
    // Piped also closes the pipe.
    Disposer.register(this, loggingHandler)
    myLogsPanel.setLoggingHandler(loggingHandler)
  }

  open class Piped<R : DockerRuntime> @JvmOverloads constructor(
    tabManager: DockerTabManager,
    runtime: R,
    title: Supplier<String>,
    closeable: Boolean = true,
    preferredPosition: Int? = null,
  ) : DockerLoggingHandlerTab<R>(tabManager, runtime, title, closeable, preferredPosition) {

    @Volatile
    private var myPipe: DockerBasePipe? = null

    val isPipeClosed: Boolean
      get() = myPipe?.isClosed != false

    val isPipeAttached: Boolean
      get() = myPipe != null

    @RequiresEdt
    fun attachPipe(pipe: DockerBasePipe) {
      // Stored before the handler is built, so isPipeAttached is true even if the pipe type is
      // then rejected.
      myPipe = pipe
      val hdlr: LoggingHandlerBase = when (pipe) {
        is DockerTerminalPipe -> {
          pipe.createTerminal(title.get(), project).also {
            it.setResizeHandler(pipe.ttyResizeHandler)
          }
        }
        is DockerLogPipe -> {
          DockerConsoleHolder.LogConsole(title.get(), project).also { holder ->
            holder.console.setOldSessionEndDate(pipe.lastMessageTimestamp)
            // Every message the pipe emits is printed to the console holder.
            pipe.subscribe { holder.print(it) }
          }
        }
        else -> error("Unknown pipe type")
      }
      // Closes the pipe once the handler is disposed
      Disposer.register(hdlr) {
        // The close runs in the coroutine scope rather than inside the disposal callback itself.
        DockerMainCoroutineScopeHolder.getInstance().launch {
          pipe.close()
        }
      }
      attachLoggingHandler(hdlr)
    }

    abstract class SelfSufficient<Pipe : DockerBasePipe> @JvmOverloads constructor(
      tabManager: DockerTabManager, runtime: DockerApplicationRuntime,
      title: Supplier<String>,
      closeable: Boolean = true,
      preferredPosition: Int? = null,
      makeFocusOnInit: Boolean = false,
    ) : Piped<DockerApplicationRuntime>(tabManager, runtime, title, closeable, preferredPosition) {

      /**
       * Cleared after the first focus, so only the first attached pipe forces focus through this
       * flag.
       */
      private var myShouldFocusOnInit: Boolean = makeFocusOnInit

      open val makeFocusOnPipeChanged: Boolean = true

      private fun makeFocus(content: Content) {
        tabManager.selectContent(content)
      }

      protected abstract fun producePipe(): CompletableFuture<Pipe>

      protected open fun onRefresh(selected: Boolean) {
        // By default, do nothing
      }

      final override fun onRefreshTab(selected: Boolean) {
        onRefresh(selected)
        // The lazy value produces and attaches a pipe only once; reading it again while its future
        // is pending returns the same future, and once a pipe is attached this read is skipped.
        if (!isPipeAttached) myPipeAttachPromise.value // Just the first creation
      }

      private val myPipeAttachPromise: SynchronizedClearableLazy<CompletableFuture<Unit>> = SynchronizedClearableLazy {
        producePipe()
          .thenApplyAsyncOnEdt {
            attachPipe(it)
            // Since && binds tighter than ||, focus happens on the first-init flag alone, or when
            // makeFocusOnPipeChanged is set, a pipe is attached and this tab's content is not the
            // one selected.
            if (myShouldFocusOnInit || makeFocusOnPipeChanged && isPipeAttached && tabManager.contentManager.selectedContent != content) {
              myShouldFocusOnInit = false
              makeFocus(content)
            }
          }
      }

      init {
        runtime.agent.attachEventListener(DockerEvent.Listener {
          if (it is DockerEvent.Container.Start && it.elementId == runtime.id) {
            // Clears the cached future so the next read calls producePipe again.
            myPipeAttachPromise.drop()
            // Drop the previous value and get a new one (attach a pipe for a new container state)
            myPipeAttachPromise.value
          }
        }.also {
          // The listener is removed from the agent when the tab is disposed.
          Disposer.register(this) {
            runtime.agent.removeEventListener(it)
          }
        })
      }
    }
  }
}
