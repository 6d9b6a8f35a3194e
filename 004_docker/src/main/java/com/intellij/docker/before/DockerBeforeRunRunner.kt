/*
 * Runs a deploy-to-server Docker configuration with "Deploy before Run" as a process whose exit
 * code tells whether the deployed containers came up. execute either hands the environment to the
 * "DeployToServer" runner or starts the profile itself. When the profile state gives no result, it
 * builds a process handler around the deployment future. The start-notify closure awaits that
 * future and calls waitForExitCode. That method picks a polling routine by runtime type and
 * returns 0 or 1.
 */
package com.intellij.docker.before

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerContainerStatus
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.ComposeServiceRuntime
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.runtimes.isAllContainerRunning
import com.intellij.docker.runtimes.isAnyContainerNotRunning
import com.intellij.docker.runtimes.isAnyContainerUnhealthy
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.runners.showRunContent
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.delay
import org.jetbrains.concurrency.Promises

/**
 * Run Docker execution inside the deploy Run after "Deploy before Run" is enabled.
 * Fails if Container is not running.
 */
internal class DockerBeforeRunRunner : ProgramRunner<RunnerSettings> {
  /**
   * LOG and waitForExitCode are internal because the start-notify closure in this package uses
   * them.
   */
  companion object {
    internal val LOG: Logger = logger<DockerBeforeRunRunner>()
    private const val EXIT_CODE_OK = 0
    private const val EXIT_CODE_ERROR = 1

    /**
     * Id of the runner that execute hands the environment to when the Docker before-run path does
     * not apply.
     */
    private const val STANDARD_RUNNER = "DeployToServer"

    /**
     * Builds a new descriptor of the closure type from this descriptor's fields. runnerLayoutUi is
     * not a constructor argument, so it is copied afterwards.
     */
    private fun RunContentDescriptor.withHiddenContent(): RunContentDescriptor =
      DockerBeforeRunRunnerCompanionWithHiddenContentDescriptorClosure(
        executionConsole,
        processHandler,
        component,
        displayName,
        icon,
        restartActions
      ).also { it.runnerLayoutUi = runnerLayoutUi }

    /**
     * Has no console (null), only the handler, and is used only when the profile state returns no
     * result.
     */
    private fun createDockerExecutionResult(
      runtimePromise: CompletableFuture<DockerRuntime>,
      runConfig: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>
    ): ExecutionResult {
      val processHandler = createProcessHandler(runtimePromise, runConfig)
      return DefaultExecutionResult(null, processHandler)
    }

    private fun createProcessHandler(
      promise: CompletableFuture<DockerRuntime>,
      runConfig: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>
    ): ProcessHandler {
      return DockerBeforeRunRunnerCompanionCreateProcessHandlerClosure(runConfig, promise)
    }

    /**
     * Branch order matters: a failed deferred runtime is reported as 1 before any type-specific
     * branch is tried, because a `when` takes the first match.
     */
    internal suspend fun waitForExitCode(
      runtime: DockerRuntime,
      runConfig: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>
    ): Int =
      when {
        runtime is DockerDeferredRuntime<*> && runtime.isFailed -> {
          LOG.warn(runtime.exceptionOrNull!!)
          EXIT_CODE_ERROR
        }
        runtime is DockerApplicationRuntime -> waitForExitCode(runtime)
        runtime is ComposeApplicationRuntime -> waitForExitCode(runtime, runConfig)
        else -> {
          // Any other runtime type is logged as an error and reported as 1.
          LOG.error("Wrong runtime for before run task: $runtime")
          EXIT_CODE_ERROR
        }
      }

    /**
     * Waits while some container of the selected services is checking its health, then returns
     * [EXIT_CODE_OK] if all containers of these services are running; otherwise returns [EXIT_CODE_ERROR].
     */
    private suspend fun waitForExitCode(
      runtime: ComposeApplicationRuntime,
      runConfig: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>
    ): Int {
      while (true) {
        // An empty service list means every service runtime is checked; this selection is rebuilt
        // on each loop pass.
        val services = runConfig.deploymentConfiguration.services.filterNotNull()
        val serviceRuntimes = runtime.serviceRuntimes
        val composeServiceRuntimes = if (services.isEmpty()) serviceRuntimes
        else serviceRuntimes.filter { it.serviceName in services }
        // Gives the containers up to three checks, 300 ms apart, to all be running, then goes on
        // either way and lets the checks below decide.
        waitABitUntil(predicate = {
          composeServiceRuntimes.all { it.isAllContainerRunning() }
        })
        // Failures are checked before the pending-health case, so one unhealthy container returns
        // 1 even while another is still checking. If the selection is empty, every `any` is false
        // and `all` is true, so the result is 0.
        when {
          composeServiceRuntimes.any { service -> service.isAnyContainerNotRunning() } -> {
            LOG.info("Docker compose error status: some container non running")
            return EXIT_CODE_ERROR
          }
          composeServiceRuntimes.any { service -> service.isAnyContainerUnhealthy() } -> {
            LOG.info("Docker compose error status: some container is unhealthy")
            return EXIT_CODE_ERROR
          }
          composeServiceRuntimes.any { service -> service.isAnyContainerCheckingHealthy } -> {
            // next iteration
            delay(300)
          }
          composeServiceRuntimes.all { service -> service.isAllContainerRunning() } -> {
            return EXIT_CODE_OK
          }
          else -> {
            // Reached when no container failed or is checking but not all are running.
            LOG.info("Docker compose not started status: ${runtime.status}")
            return EXIT_CODE_ERROR
          }
        }
      }
    }

    /**
     * Suspends while runtime status is [DockerContainerStatus.Up.CheckHealthy], then returns [EXIT_CODE_OK]
     * if status is [DockerContainerStatus.Up.Running] or [DockerContainerStatus.Up.Healthy];
     * otherwise returns [EXIT_CODE_ERROR].
     */
    private suspend fun waitForExitCode(runtime: DockerApplicationRuntime): Int {
      // Up to three checks, 300 ms apart, for an Up status; a status that is still not Up then
      // falls to the else branch below.
      waitABitUntil(predicate = {
        runtime.status is DockerContainerStatus.Up
      })

      // The loop has no attempt count: it keeps polling every 300 ms while the status stays
      // CheckHealthy.
      while (true) {
        when (runtime.status) {
          is DockerContainerStatus.Up.Running,
          is DockerContainerStatus.Up.Healthy -> return EXIT_CODE_OK
          is DockerContainerStatus.Up.CheckHealthy -> {
            // next iteration
            delay(300)
          }
          else -> {
            LOG.info("Docker container not started status: ${runtime.status}")
            return EXIT_CODE_ERROR
          }
        }
      }
    }

    /**
     * Suspends while [predicate] return false and max [attempts] times,
     * With [delay] long waiting.
     */
    private suspend fun waitABitUntil(attempts: Int = 3, delay: Long = 300, predicate: () -> Boolean) {
      // The predicate is checked before each delay and never after the last one. With the defaults
      // that is 3 checks and at most 900 ms of sleep; attempts = 0 returns without checking.
      repeat(attempts) {
        if (predicate()) return

        delay(delay)
      }
    }
  }

  override fun getRunnerId() = "DeployToServer:Docker"
  /**
   * Requires both a Docker run configuration and a Docker-compatible executor id.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean = profile.asDockerRunConfiguration() != null &&
                                                                           executorId.isDockerCompatibleExecutor()

  @Suppress("UnstableApiUsage")
  override fun execute(environment: ExecutionEnvironment) {
    // A profile that is not a Docker run configuration makes execute return without running
    // anything.
    val runConfig = environment.runProfile.asDockerRunConfiguration() ?: return
    val runtimePromise = DockerBeforeRunEnabler.getDeploymentPromise(environment)

    if (!DockerBeforeRunEnabler.isDockerBeforeRun(environment) || runtimePromise == null) {
      // error() throws IllegalStateException if no runner is registered under that id.
      val runner = ProgramRunner.findRunnerById(STANDARD_RUNNER) ?: error("Can't find $STANDARD_RUNNER")
      runner.execute(environment)
      return
    }

    // With no state there is nothing to start, so execute returns.
    val state = environment.state ?: return
    val project = environment.project
    ExecutionManager.getInstance(project).startRunProfile(environment) {
      // Saves open documents before the state runs.
      FileDocumentManager.getInstance().saveAllDocuments()

      // The profile state's own result is used when present; only a null result falls back to the
      // Docker handler built on the deployment future. `this` is this runner.
      val result = state.execute(environment.executor, this)
                   ?: createDockerExecutionResult(runtimePromise, runConfig)
      val descriptor = result.showRunContent(environment)

      // A null descriptor resolves the promise with null.
      Promises.resolvedPromise(descriptor?.withHiddenContent())
    }
  }
}

/**
 * True if any container of the service has status Up.CheckHealthy; used by the compose polling
 * loop to keep waiting.
 */
private val ComposeServiceRuntime.isAnyContainerCheckingHealthy: Boolean
  get() = containers.any { it.status is DockerContainerStatus.Up.CheckHealthy }
