package com.intellij.docker.before

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.execution.impl.RunConfigurationBeforeRunProviderDelegate
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.util.Key
import java.util.concurrent.CompletableFuture

/**
 * Marks a run whose Docker deployment happens as a before-run step: when a Docker deploy configuration is run as another
 * configuration's "Run Another Configuration" task, its environment gets the flag and the promise of the runtime the
 * deployment makes (completed, or failed, by the runtimes manager), so [DockerBeforeRunRunner] waits for the container.
 */
object DockerBeforeRunEnabler : RunConfigurationBeforeRunProviderDelegate {
  private val DOCKER_BEFORE_RUN_KEY: Key<Boolean> = Key.create("docker.before.run")
  private val DEPLOYMENT_PROMISE_KEY: Key<CompletableFuture<DockerRuntime>> = Key.create("docker.before.run.deployment.promise")

  override fun beforeRun(environment: ExecutionEnvironment) {
    // Other profiles and other executors get no flag or promise, so their run is not treated as a
    // Docker before-run step.
    if (environment.runProfile.asDockerRunConfiguration() == null || !environment.executor.id.isDockerCompatibleExecutor()) return
    environment.putUserData(DOCKER_BEFORE_RUN_KEY, true)
    // A fresh promise is made for each run, so a rerun never sees the runtime of an earlier one.
    environment.putUserData(DEPLOYMENT_PROMISE_KEY, CompletableFuture())
  }

  /**
   * Compared with true because an unset key reads as null.
   */
  @JvmStatic
  fun isDockerBeforeRun(environment: ExecutionEnvironment): Boolean = environment.getUserData(DOCKER_BEFORE_RUN_KEY) == true

  /**
   * Null when the environment is null or beforeRun never marked it.
   */
  @JvmStatic
  fun getDeploymentPromise(environment: ExecutionEnvironment?): CompletableFuture<DockerRuntime>? =
    environment?.getUserData(DEPLOYMENT_PROMISE_KEY)
}
