/*
 * Awaits the deployment future and reports the outcome to a process termination notifier. A thrown
 * exception or a null runtime is logged and reported as exit code 1. Otherwise waitForExitCode
 * supplies the code, once the containers settle. The coroutine scope argument is not used.
 */
package com.intellij.docker.before

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

internal class DockerBeforeRunRunnerCompanionCreateProcessHandlerStartNotifyClosure1x1(
  private val runConfig: DeployToServerRunConfiguration<DockerCloudConfiguration, DockerDeploymentConfiguration>,
  private val receiver: ProcessTerminationNotifier,
  private val promise: CompletableFuture<DockerRuntime>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Every Throwable from await is caught, including a cancellation, and is turned into a null
    // runtime.
    val runtime: DockerRuntime? = try {
      promise.await()
    } catch (t: Throwable) {
      DockerBeforeRunRunner.LOG.warn(t)
      null
    }
    if (runtime == null) {
      // the runtime could not be obtained, report a failed run
      receiver.notifyProcessTerminated(1)
      return
    }
    receiver.notifyProcessTerminated(DockerBeforeRunRunner.waitForExitCode(runtime, runConfig))
  }
}
