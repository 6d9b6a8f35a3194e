/*
 * Runs a Docker Compose deployment for a deployment task through the compose CLI. The constructor
 * derives the compose files, working directory, project name and environment from the task.
 * appendDeploymentTask replaces them with a later task's values, but adds its environment to the
 * merged map rather than replacing it. deploy clears the terminal pipe, then doDeploy picks a
 * restart or up command, lets an optional transformer patch the compose files, and runs the CLI in
 * the working directory. The navigatable to the first compose file is cached lazily and dropped on
 * every append.
 */
package com.intellij.docker.runtimes.deploy

import com.intellij.docker.DockerComposeDownOptions
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.compose.cli.buildRestartCommand
import com.intellij.docker.compose.cli.buildUpCommand
import com.intellij.docker.compose.cli.from
import com.intellij.docker.compose.cli.notifyDockerComposeExecutionFailed
import com.intellij.docker.debug.DeploymentConfigTransformer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.ComposeApplicationRuntime
import com.intellij.docker.runtimes.ComposeCliExecutor
import com.intellij.docker.runtimes.DockerDeferredRuntime
import com.intellij.docker.runtimes.DockerRuntimeContext
import com.intellij.docker.runtimes.DockerRuntimeNavigatable
import com.intellij.docker.runtimes.DockerRuntimeVirtualFileNavigatable
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import com.intellij.remoteServer.util.ServerRuntimeException
import com.intellij.util.ArrayUtilRt
import com.intellij.util.concurrency.SynchronizedClearableLazy
import java.io.File
import java.util.LinkedHashMap
import java.util.function.Supplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deploys Docker Compose configurations.
 *
 * @param context The context to use to connect to the Docker daemon.
 */
class DockerComposeDeployer(
  private val context: DockerRuntimeContext,
  task: DeploymentTask<DockerDeploymentConfiguration>
) : DockerDeployer<ComposeApplicationRuntime> {

  /**
   * Built once from the context and reused by every doDeploy call.
   */
  val cliExecutor: ComposeCliExecutor = ComposeCliExecutor(context)

  /**
   * The environment for the compose commands, merged from all appended deployment tasks.
   *
   * @see getTaskEnvironment
   */
  private val myMergedEnvironment: MutableMap<String, String> = LinkedHashMap()

  /**
   * The working directory for the compose commands.
   */
  var workDirectory: File
    /**
     * Only init and appendDeploymentTask assign it, and doDeploy passes its path to the executor
     * as the CLI working directory.
     */
    private set

  /**
   * The compose project name.
   */
  var composeProjectName: String
    /**
     * Passed both to the CLI builder and to the returned runtime, so both use the value from the
     * most recently appended task.
     */
    private set

  /**
   * The deployment information.
   */
  var deployInfo: DeployInfo
    /**
     * Replaced as a whole on append, so files, services and env files always come from the same,
     * latest task.
     */
    private set

  /**
   * Used to navigate to the first compose file of the deployment.
   */
  private val runtimeNavigatableLazy: SynchronizedClearableLazy<DockerRuntimeNavigatable>

  /**
   * Order matters: the compose files feed deployInfo and the working directory, and the project
   * name needs that working directory first.
   */
  init {
    val composeFiles = getComposeFiles(task)
    deployInfo = DeployInfo(composeFiles, task)
    workDirectory = computeWorkingDir(composeFiles)
    composeProjectName = computeComposeProjectName(task, context, composeFiles, workDirectory)
    // The first task seeds the merged environment, and later tasks overwrite equal keys.
    myMergedEnvironment.putAll(getTaskEnvironment(task))

    // The lambda reads deployInfo when it is evaluated, not when it is created, so after a drop it
    // reflects the newest task.
    runtimeNavigatableLazy = SynchronizedClearableLazy {
      val project = deployInfo.task.project

      DockerRuntimeVirtualFileNavigatable(project) {
        // An empty compose file list gives a null file here instead of failing.
        deployInfo.composeFiles.firstOrNull()?.let { composeFile ->
          LocalFileSystem.getInstance().findFileByIoFile(composeFile)
        }
      }
    }
  }

  override fun getTabTitle(): Supplier<String> {
    return DockerBundle.messagePointer("ConsoleTab.title")
  }

  fun getRuntimeNavigatable(): DockerRuntimeNavigatable {
    return runtimeNavigatableLazy.value
  }

  @Throws(ServerRuntimeException::class)
  internal fun appendDeploymentTask(newDeploymentTask: DeploymentTask<DockerDeploymentConfiguration>) {
    val newComposeFiles = getComposeFiles(newDeploymentTask)
    val newWorkingDirectory = computeWorkingDir(newComposeFiles)

    // A different folder is only logged; the merge still goes ahead and the new folder replaces
    // the old one.
    if (!FileUtil.filesEqual(newWorkingDirectory, workDirectory)) {
      logger.debug("Merging compose deployments from different folders: current work-dir: $workDirectory, requested: $newWorkingDirectory")
    }

    // Computed from the new task's files and folder, not from the current state.
    composeProjectName = computeComposeProjectName(newDeploymentTask, context, newComposeFiles, newWorkingDirectory)
    workDirectory = newWorkingDirectory
    deployInfo = DeployInfo(newComposeFiles, newDeploymentTask)

    // For example, A=1,B=2 followed by B=3,C=4 yields A=1,B=3,C=4.
    myMergedEnvironment.putAll(getTaskEnvironment(newDeploymentTask))
    // Drop the cached navigatable so that it is recomputed from the new deploy info
    runtimeNavigatableLazy.drop()
  }

  override suspend fun deploy(
    promise: DockerDeferredRuntime<ComposeApplicationRuntime>,
    displayName: String
  ): ComposeApplicationRuntime {
    val loggingPipe = promise.pipe
    withContext(Dispatchers.EDT, DockerComposeDeployerDeployClosure2(promise))
    // Cleared after the EDT step and before any CLI output is written.
    loggingPipe.clearScreen()
    doDeploy(loggingPipe)
    // Read after doDeploy so the runtime gets the values that were actually used.
    val context = this.context
    val composeProjectName = this.composeProjectName
    val project = deployInfo.task.project
    return ComposeApplicationRuntime(context, composeProjectName, project)
  }

  @Throws(ServerRuntimeException::class)
  private suspend fun doDeploy(pipe: DockerTerminalPipe.WithTty) {
    val cliBuilder: AbstractDockerComposeCmdCliBuilder<*>
    // A restart targets only the configured services, while up is built from the whole deployment
    // configuration.
    if (shouldRestartOnDeploy(deployInfo, composeProjectName, context)) {
      cliBuilder = buildRestartCommand(context.serverConfiguration).withServices(*deployInfo.services)
    } else {
      cliBuilder = buildUpCommand(context.serverConfiguration).from(deployInfo.deployment)
    }

    // Let the transformer patch the compose files when it is applicable to the task
    var composeFiles = deployInfo.composeFiles
    val application = ApplicationManager.getApplication()
    // With no application or no registered transformer, the compose files stay as configured.
    val transformer = application?.getService(DeploymentConfigTransformer::class.java)
    if (transformer?.isApplicable(deployInfo.task) == true) {
      composeFiles = transformer.patchComposeFiles(composeFiles, deployInfo.task)
    }

    cliBuilder.withFiles(composeFiles.map { it.toPath() })
    cliBuilder.withProjectName(composeProjectName)
    cliBuilder.withEnvFiles(deployInfo.envFiles)
    // These fixed variables go on the builder, while the merged task environment is passed
    // separately to the executor.
    cliBuilder.withEnvironment(mapOf<String, String>(
      "COMPOSE_DOCKER_CLI_BUILD" to "1",
      DockerCli.ENABLE_BUILDKIT_ENV,
      DockerCli.DISABLE_CLI_HINTS_ENV
    ))

    try {
      cliExecutor.executeCli(cliBuilder, workDirectory.path, pipe, myMergedEnvironment)
    }
    catch (e: ApiTaskException) {
      // A process that could not start is reported to the user on the EDT, and any other cause is
      // only logged.
      if (e.cause is ProcessNotCreatedException) {
        withContext(Dispatchers.EDT) {
          val project = deployInfo.task.project
          notifyDockerComposeExecutionFailed(project, e.cause as ProcessNotCreatedException)
        }
      }
      else {
        logger.warn(e)
      }
    }
  }

  /**
   * Snapshot of one task's configuration, taken once and replaced whole on append. The services
   * are kept as an array so they can be spread into withServices.
   */
  class DeployInfo(val composeFiles: List<File>, val task: DeploymentTask<DockerDeploymentConfiguration>) {
    val deployment: DockerDeploymentConfiguration
    val downOptions: DockerComposeDownOptions
    val envFiles: List<String>
    val services: Array<String>

    init {
      deployment = task.configuration as DockerDeploymentConfiguration
      downOptions = deployment.copyComposeDownOptions()
      envFiles = deployment.envFilePaths
      services = ArrayUtilRt.toStringArray(deployment.services)
    }
  }
}
