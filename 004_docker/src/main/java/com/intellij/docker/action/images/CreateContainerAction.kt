package com.intellij.docker.action.images

import com.intellij.docker.DockerRunConfigurationCreator
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.mainTag
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a container from the image (the image dashboard's Create Container button): a new Docker Image run
 * configuration on the image's connection, its editor shown, then stored and run.
 */
class CreateContainerAction : ImageActionBase() {
  /**
   * Runs on the UI thread because the configuration editor is shown.
   */
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerImageRuntime) = withContext(Dispatchers.EDT) {
    // Uses the default Run executor.
    val helper = DockerRunConfigurationCreator(runtime.project, DefaultRunExecutor.getRunExecutorInstance())
    // Null when no configuration could be made; nothing happens then.
    val wrapper = helper.createConfiguration(null, DockerImageDeploymentSourceType.getInstance(), runtime.context.server) ?: return@withContext
    // An untagged image is run by its id.
    wrapper.deploymentConfiguration.setTheOnlyImageTag(runtime.mainTag().ifEmpty { runtime.id })
    helper.configureAndRun(wrapper)
  }
}
