package com.intellij.docker.before

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.OutputStream
import java.util.concurrent.CompletableFuture

/**
 * The before-run step's process: on start it waits for the deployment's runtime and ends with the exit code the
 * container (or compose services) status gives; destroying it stops the wait.
 */
internal class DockerBeforeRunRunnerCompanionCreateProcessHandlerClosure(
  private val runConfig: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>,
  private val promise: CompletableFuture<DockerRuntime>,
) : com.intellij.execution.process.ProcessHandler() {
  /**
   * Each handler gets its own named child scope, so destroying one run cancels only that run's
   * wait.
   */
  private val scope = DockerMainCoroutineScopeHolder.getInstance().createNamedChildScope("Docker before run ${runConfig.name}")

  override fun startNotify() {
    // super comes first, so listeners see the start before any termination the wait reports.
    super.startNotify()
    val waiting = DockerBeforeRunRunnerCompanionCreateProcessHandlerStartNotifyClosure1x1(runConfig, { notifyProcessTerminated(it) }, promise)
    scope.launch { waiting(this) }
  }

  override fun destroyProcessImpl() {
    scope.cancel()
    // The cancelled wait may not report an exit code, so 1 is reported here unless the process has
    // already terminated.
    if (!isProcessTerminated) notifyProcessTerminated(1)
  }

  /**
   * No input stream: nothing is written to the before-run step.
   */
  override val processInput: OutputStream? get() = null
}
