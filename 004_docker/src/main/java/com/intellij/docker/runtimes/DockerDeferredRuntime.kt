/*
 * Stands in for a runtime that the suspend `computing` function produces later, so it can be
 * listed, shown and stopped before that runtime exists. A lazy `job` runs the computation once
 * `start` is called. Its completion handler and a collector on `_jobState` both turn the job's
 * state into `runtimeStatusState`: a spinner while it runs, a failure icon with the error text, or
 * the computed runtime's own status. Disposing the computed runtime disposes this wrapper too. The
 * companion stores a deployment task and a deployer as user data.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerStatus
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerRuntime.Companion.setDeferredRuntime
import com.intellij.docker.runtimes.deploy.DockerDeployer
import com.intellij.docker.runtimes.presentation.DockerDeferredRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.splitApi.DockerJobStatusDto
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.button
import com.intellij.docker.utils.makeTerminalPipeWithTty
import com.intellij.docker.view.details.DockerBuildLogTab
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SimpleTextAttributes

import java.util.function.Supplier

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

@ApiStatus.Experimental
class DockerDeferredRuntime<T : DockerRuntimePresentationInterface> constructor(
  context: DockerRuntimeContext,
  project: Project,
  override val presentableName: String,
  @ApiStatus.Internal override val title: Supplier<String> = DEFAULT_TITLE,
  private val computing: suspend (DockerDeferredRuntime<T>) -> T,
) : DockerRuntimeBase(context, project), DockerDeferredRuntimePresentationInterface {
  /**
   * Named after `uniqueId`; it hosts only the `_jobState` collector started in `init` and is
   * cancelled in `dispose`.
   */
  private val coroutineScope = DockerMainCoroutineScopeHolder.getInstance().createNamedChildScope("DockerDeferredRuntime $uniqueId")

  /**
   * Cancelling `job` here triggers its completion handler, so the status ends as a failure icon
   * with the cancellation message before the base class disposes.
   */
  override fun dispose() {
    pipe.cancel()
    job.cancel()
    coroutineScope.cancel()

    super.dispose()
  }

  /**
   * Builds a single build log tab and attaches this runtime's `pipe` to it, so the tab shows
   * whatever flows through that pipe.
   */
  override val detailsProvider: DockerRuntimeDetailsProvider = DockerRuntimeDetailsProvider {
    listOf(
      DockerBuildLogTab(it, this@DockerDeferredRuntime, title)
        .apply { this.attachPipe(pipe) }
    )
  }

  companion object {
    val DEFAULT_TITLE: Supplier<@Nls String>
      get() = DockerBundle.messagePointer("DockerBuildLogTab.title")

    private val DEPLOYMENT_TASK_KEY: Key<DeploymentTask<DockerDeploymentConfiguration>> = Key.create("docker.deployment.task")

    /**
     * The key is private, so this setter and its getter are the only access this class gives to
     * the stored task.
     */
    internal fun <T : DockerRuntimeBase> DockerDeferredRuntime<T>.setDeploymentTask(task: DeploymentTask<DockerDeploymentConfiguration>) {
      this.putUserData(DEPLOYMENT_TASK_KEY, task)
    }

    internal fun <T : DockerRuntimeBase> DockerDeferredRuntime<in T>.getDeploymentTask(): DeploymentTask<DockerDeploymentConfiguration>? {
      return this.getUserData(DEPLOYMENT_TASK_KEY)
    }

    private val DEPLOYER_KEY: Key<DockerDeployer<*>> = Key.create("docker.deferred.runtime.deployer")

    internal fun <T : DockerRuntimeBase> DockerDeferredRuntime<T>.setDeployer(deployer: DockerDeployer<T>) {
      this.putUserData(DEPLOYER_KEY, deployer)
    }

    /**
     * The key holds `DockerDeployer<*>`, so the cast cannot be checked. It matches only because
     * `setDeployer` stores a `DockerDeployer<T>` for the same `T`.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : DockerRuntimeBase> DockerDeferredRuntime<T>.getDeployer(): DockerDeployer<T>? {
      return this.getUserData(DEPLOYER_KEY) as DockerDeployer<T>?
    }
  }

  val jobState: StateFlow<DockerJobStatusDto>
    get() = _jobState.asStateFlow()

  override val isActive: Boolean
    get() = _jobState.value.isActive

  /**
   * A cancelled job also counts as failed, because `getCompletionExceptionOrNull` returns its
   * `CancellationException`, which gives a non-null `completionCause`.
   */
  val isFailed: Boolean
    get() = _jobState.value.completionCause != null

  val exceptionOrNull: @Nls String?
    get() = _jobState.value.completionCause

  /**
   * The body starts with `CoroutineStart.LAZY`, so it does not run until `start()`. That is why it
   * can use `_jobState`, which is declared further down.
   */
  internal val job: Deferred<T> = run {
    this.context.runtimesManager.async(start = CoroutineStart.LAZY) {
      _jobState.value = jobStatus
      runtimeStatusState.value = DockerStatus.create(AnimatedIcon.Default.INSTANCE) { "" }
      val deferredRuntime = computing(this@DockerDeferredRuntime)
      deferredRuntime.setDeferredRuntime(this@DockerDeferredRuntime)
      // Disposing the computed runtime also disposes this wrapper, so the two leave the runtimes
      // manager together.
      Disposer.register(deferredRuntime, Disposable { Disposer.dispose(this@DockerDeferredRuntime) })
      return@async deferredRuntime
    }
  }.apply {
    // `it` is the failure or cancellation cause, or null when `computing` returned normally. Only
    // in the null case is `getCompleted()` safe to call.
    invokeOnCompletion {
      if (it != null) {
        // Uses the exception message, or its `toString()` when the message is null, such as the
        // class name alone.
        runtimeStatusState.value = DockerStatus.create(AllIcons.RunConfigurations.TestIgnored) { it.message ?: it.toString() }
      }
      else {
        runtimeStatusState.value = this.getCompleted().status
      }
      _jobState.value = jobStatus
      // The tab headers are Swing components, so they are recomputed on the EDT.
      runInEdt {
        tabManager.tabs.forEach { it.recomputeHeader() }
      }
    }
  }

  /**
   * This must come after `job`, because `jobStatus` reads it. At this point the lazy job is
   * neither active nor completed.
   */
  private val _jobState: MutableStateFlow<DockerJobStatusDto> = MutableStateFlow(this.jobStatus)

  /**
   * throws exception if job cancelled or failed
   */
  suspend fun await(): T {
    return job.await()
  }


  internal fun delete() {
    this.context.runtimesManager.removeDeferredRuntime(this)
  }

  /**
   * Throws `IllegalStateException` while the job runs. Otherwise it starts a fresh wrapper with
   * the same inputs and leaves this instance as it is.
   */
  fun restart() {
    check(!job.isActive)

    DockerDeferredRuntime(context, project, presentableName, title, computing).start()
  }

  init {
    Disposer.register(this.context.runtimesManager, this)
    // This runs after `_jobState` is set up, because the `init` block follows it in declaration
    // order. Each emitted state recomputes the status the same way the completion handler does.
    coroutineScope.launch {
      _jobState.collect { newState ->
        runtimeStatusState.value = if (newState.isCompleted) {
          val cause = exceptionOrNull
          if (cause != null) {
            DockerStatus.create(AllIcons.RunConfigurations.TestIgnored) { cause }
          }
          else {
            this@DockerDeferredRuntime.job.getCompleted().status
          }
        }
        else DockerStatus.create(AnimatedIcon.Default.INSTANCE) { "" }
      }
    }
  }

  /**
   * Cancelling marks the job as failed through `isFailed`, which enables the Redeploy button in
   * the header.
   */
  override fun stop() {
    job.cancel()
  }

  fun start(): DockerDeferredRuntime<T> {
    job.start()
    return this
  }

  /**
   * A fresh snapshot on each read. The exception is read only once the job has completed, and its
   * text falls back to `toString()` as it does in the completion handler.
   */
  private val jobStatus: DockerJobStatusDto
    get() {
      val exc = if (!job.isCompleted) null else job.getCompletionExceptionOrNull()
      return DockerJobStatusDto(
        isActive = job.isActive,
        isCompleted = job.isCompleted,
        isCancelled = job.isCancelled,
        completionCause = exc?.message ?: exc?.toString()
      )
    }

  /**
   * Once the computation has succeeded, the header comes from the computed runtime. Otherwise it
   * shows the status icon and name, plus buttons that enable from the current state.
   */
  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
    if (job.isCompleted && exceptionOrNull == null) {
      return job.getCompleted().getHeaderComponent(scaffold)
    }
    return scaffold.segment {
      textFragment {
        icon = status.icon
        append(presentableName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      }
      button(actionId = "Docker.RemoteServers.Redeploy", enableOn = { isFailed })
      button(actionId = "Docker.RemoteServers.StopDeploy", enableOn = { isActive })
    }
  }

  /**
   * One pipe is shared by the log tab and `dispose`, which cancels it.
   */
  val pipe: DockerTerminalPipe.WithTty = makeTerminalPipeWithTty()
}
