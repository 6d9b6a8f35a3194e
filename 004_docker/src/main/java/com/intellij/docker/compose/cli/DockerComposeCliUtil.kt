/*
 * Turns Docker connection settings and Compose command builders into runnable command lines and
 * starts them as processes. A builder from the buildXxxCommand helpers first gets the engine
 * connection from the configuration, then collects subcommand options. buildCommandLine turns it
 * into CommandLineData and makes a base command line with the Compose executable, and "compose"
 * for the plugin form. It then appends the data's parameters, environment and working directory.
 * PTY options are converted both ways between the platform's PtyOptions and
 * DockerComposeLocalPtyOptions, and a failure to start a process can be reported as a notification
 * that opens the connection settings.
 */
package com.intellij.docker.compose.cli

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerComposeRemoveImagesOnDown
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.AlternativeContainerCliConnection
import com.intellij.docker.agent.DefaultDockerCliConnection
import com.intellij.docker.agent.ExplicitDockerCliConnection
import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeDownCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeExecCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposePullCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeRestartCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeRmCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeRunCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeStartCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeStopCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeUpCliBuilder
import com.intellij.docker.agent.util.CommandLineData
import com.intellij.docker.agent.util.DockerComposeLocalPtyOptions
import com.intellij.docker.agent.util.defaultDockerComposePtyOptions
import com.intellij.docker.agent.util.fixApiUrlSchema
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.cli.DockerComposeCommandProcessHandler
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime
import com.intellij.docker.settings.DockerNamedConnectionConfigurable
import com.intellij.docker.updateBinaryPaths
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.LocalPtyOptions
import com.intellij.execution.process.ProcessNotCreatedException
import com.intellij.execution.target.PtyOptions
import com.intellij.execution.target.local.LocalTargetPtyOptions
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.indicatorRunBlockingCancellable
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.ArrayUtilRt
import com.intellij.util.EnvironmentUtil
import com.intellij.util.text.nullize
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus

/**
 * Shared by every notification that notifyDockerComposeExecutionFailed raises, so they all appear
 * under the same "Docker Compose" balloon group.
 */
private val notificationGroup = NotificationGroup("Docker Compose", NotificationDisplayType.BALLOON, true)

/**
 * Maps the data's parent-environment kind onto the command line's matching enum. Any other value
 * leaves the command line's current setting as it is.
 */
fun GeneralCommandLine.withParentEnvironmentTypeFrom(commandLineData: CommandLineData) {
  when (commandLineData.parentEnvironmentType) {
    CommandLineData.ParentEnvironmentType.NONE -> withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.NONE)
    CommandLineData.ParentEnvironmentType.CONSOLE -> withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
    CommandLineData.ParentEnvironmentType.SYSTEM -> withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.SYSTEM)
    else -> {
      // do nothing.
    }
  }
}

/**
 * Runs after createDockerComposeCommandline has set the executable and any "compose" parameter, so
 * these parameters are appended after them. The environment and parent-environment policy are then
 * layered onto the same object, which is also returned.
 */
fun GeneralCommandLine.setupFrom(commandLineData: CommandLineData): GeneralCommandLine = apply {
  addParameters(commandLineData.parameters)
  withEnvironment(commandLineData.getEnvVars())
  withParentEnvironmentTypeFrom(commandLineData)
  withWorkDirectory(commandLineData.workingDir)
}

/**
 * Copies every Compose "up" option from the deployment settings onto this builder. The timeout
 * text goes through toIntOrNull, so "30" becomes 30, and a blank or non-numeric value becomes
 * null.
 */
fun DockerComposeUpCliBuilder.from(settings: DockerDeploymentConfiguration): DockerComposeUpCliBuilder = this.apply {
  withServices(*ArrayUtilRt.toStringArray(settings.services))
    .withForcedBuild(DockerComposeDeploymentSourceType.getInstance().isForceBuild(settings))
    .withProfiles(settings.profiles)
    .withNoDeps(settings.isUpNoDeps)
    .withDetached(settings.isUpDetach)
    .withCompatibilityMode(settings.isEnableCompatibilityMode)
    .withAttachDependencies(settings.isUpAttachDependencies)
    .withNoBuild(settings.isUpNoBuild)
    .withNoStart(settings.isUpNoStart)
    .withNoLogPrefix(settings.isNoLogPrefix)
    .withRemoveOrphans(settings.isUpRemoveOrphans)
    .withForceRecreate(settings.isUpForceRecreate)
    .withRenewAnonVolumes(settings.isUpRenewAnonVolumes)
    .withAbortOnContainerExit(settings.isUpAbortOnContainerExit)
    .withNoRecreate(settings.isUpNoRecreate)
    .withAlwaysRecreate(settings.isUpAlwaysRecreate)
    .withTimeout(settings.upTimeout.toIntOrNull())
    .withExitCodeFrom(settings.upExitCodeFromService)
    .withScaledServices(settings.upScaledServices)
}

/**
 * True only when a Compose executable path is set and ends with a docker or podman binary name. In
 * that case Compose runs as a subcommand. For example, "/usr/bin/docker" gives true and
 * "/usr/bin/docker-compose" gives false. A null path gives false.
 */
fun DockerCloudConfiguration.isUseComposeV2(): Boolean =
  dockerComposeExePath?.let { path ->
    listOf("docker", "docker.exe", "podman", "podman.exe").any { name ->
      path.endsWith(name)
    }
  } ?: false

/**
 * Binary paths are refreshed before the executable path is read, so the refreshed value is the one
 * used. A null path after that fails checkNotNull with an IllegalStateException. For the
 * subcommand form, "compose" is added first so later parameters follow it.
 */
@ApiStatus.Internal
suspend fun createDockerComposeCommandline(
  config: DockerCloudConfiguration,
  ptyOptions: PtyOptions? = null,
  updateBinaryPaths: Boolean = true
): GeneralCommandLine {
  if (updateBinaryPaths) {
    config.updateBinaryPaths()
  }
  val cmd = createCommandLine(ptyOptions)
  cmd.withExePath(checkNotNull(config.dockerComposeExePath) { "Compose exe path is not specified" })
  if (config.isUseComposeV2()) {
    cmd.withParameters("compose")
  }
  return cmd
}

@JvmOverloads
@ApiStatus.Internal
fun createDockerComposeCommandlineBlocking(config: DockerCloudConfiguration,
                                           ptyOptions: PtyOptions? = null,
                                           updateBinaries: Boolean = true): GeneralCommandLine =
  runBlockingMaybeCancellable { createDockerComposeCommandline(config, ptyOptions, updateBinaries) }

/**
 * Returns a plain command line when there are no PTY options. Local PTY options are applied as a
 * whole. For any other PtyOptions, only the initial column and row counts are carried over.
 */
private fun createCommandLine(ptyOptions: PtyOptions?): GeneralCommandLine =
  if (ptyOptions != null) PtyCommandLine().apply {
    if (ptyOptions is LocalTargetPtyOptions) {
      withOptions(ptyOptions.localPtyOptions)
    }
    else {
      withInitialColumns(ptyOptions.initialColumns)
      withInitialRows(ptyOptions.initialRows)
    }
  }
  else GeneralCommandLine()

/**
 * build() yields the arguments, environment and PTY settings. The PTY settings pick the
 * command-line type before setupFrom appends the rest.
 */
@ApiStatus.Internal
suspend fun AbstractDockerComposeCmdCliBuilder<*>.buildCommandLine(config: DockerCloudConfiguration,
                                                                   updateBinaryPaths: Boolean = true
): GeneralCommandLine {
  val commandLineData = this.build()
  val options: PtyOptions? = commandLineData.ptyOptions.toTargetPtyOptions()
  return createDockerComposeCommandline(config, options, updateBinaryPaths).setupFrom(commandLineData)
}

@JvmOverloads
@ApiStatus.Internal
fun AbstractDockerComposeCmdCliBuilder<*>.buildCommandLineBlocking(
  config: DockerCloudConfiguration,
  updateBinaries: Boolean = true): GeneralCommandLine =
  runBlockingMaybeCancellable { buildCommandLine(config, updateBinaries) }

/**
 * Builds and starts the command on the runtime account's Compose CLI executor. Binary paths are
 * not refreshed here. With an indicator, the blocking run is tied to that indicator for
 * cancellation. Without one, it falls back to runBlockingMaybeCancellable.
 */
@ApiStatus.Internal
fun AbstractDockerComposeCmdCliBuilder<*>.run(remoteDockerRuntime: RemoteDockerRuntime, indicator: ProgressIndicator?) : KillableColoredProcessHandler {
  val run: suspend CoroutineScope.() -> KillableColoredProcessHandler = {
    val executor: CliExecutor = remoteDockerRuntime.account.createDockerComposeCli()
    val generalCommandLine = this@run.buildCommandLine(remoteDockerRuntime.account, false)
    val process = executor.createProcess(generalCommandLine = generalCommandLine)
    DockerComposeCommandProcessHandler(process, generalCommandLine)
  }
  return if (indicator != null) indicatorRunBlockingCancellable(indicator, run)
  else runBlockingMaybeCancellable(run)
}

/**
 * Each factory routes a fresh builder through initBuilder, so connection parameters are set before
 * the caller adds subcommand options.
 */
fun buildRunCommand(configuration: DockerCloudConfiguration): DockerComposeRunCliBuilder = initBuilder(configuration, DockerComposeRunCliBuilder())
fun buildUpCommand(configuration: DockerCloudConfiguration): DockerComposeUpCliBuilder = initBuilder(configuration, DockerComposeUpCliBuilder())
fun buildExecCommand(configuration: DockerCloudConfiguration): DockerComposeExecCliBuilder =
  initBuilder(configuration, DockerComposeExecCliBuilder())

fun buildDownCommand(configuration: DockerCloudConfiguration): DockerComposeDownCliBuilder =
  initBuilder(configuration, DockerComposeDownCliBuilder())

fun buildStartCommand(configuration: DockerCloudConfiguration): DockerComposeStartCliBuilder =
  initBuilder(configuration, DockerComposeStartCliBuilder())

fun buildRestartCommand(configuration: DockerCloudConfiguration): DockerComposeRestartCliBuilder =
  initBuilder(configuration, DockerComposeRestartCliBuilder())

fun buildStopCommand(configuration: DockerCloudConfiguration): DockerComposeStopCliBuilder =
  initBuilder(configuration, DockerComposeStopCliBuilder())

fun buildPullCommand(configuration: DockerCloudConfiguration): DockerComposePullCliBuilder =
  initBuilder(configuration, DockerComposePullCliBuilder())

fun buildBuildCommand(configuration: DockerCloudConfiguration): DockerComposeBuildCliBuilder =
  initBuilder(configuration, DockerComposeBuildCliBuilder())

fun buildRmCommand(configuration: DockerCloudConfiguration): DockerComposeRmCliBuilder =
  initBuilder(configuration, DockerComposeRmCliBuilder())

/**
 * Only applies the engine connection from the configuration and returns the same builder.
 */
private fun <T : AbstractDockerComposeCmdCliBuilder<T>> initBuilder(configuration: DockerCloudConfiguration, builder: T): T =
  builder.setupDockerEngineParameters(configuration)

private fun <T : AbstractDockerComposeCmdCliBuilder<T>> T.setupDockerEngineParameters(configuration: DockerCloudConfiguration): T =
  apply {
    // The default connection adds nothing. An explicit connection sets the host, plus certificate
    // and TLS settings when a path is given. An alternative CLI connection passes its environment
    // variables through.
    when (val connectionInfo = configuration.cliConnectionHint) {
      DefaultDockerCliConnection -> Unit
      is ExplicitDockerCliConnection -> {
        // A missing API URL becomes an empty string before fixApiUrlSchema is applied.
        withDockerHost(connectionInfo.info.apiUrl.orEmpty().fixApiUrlSchema())
        // nullize(true) treats a blank path as absent, so "  " sets neither the certificate path
        // nor TLS verification.
        connectionInfo.info.certificatesPath.nullize(true)?.let { certificatesPath ->
          withDockerCertPath(certificatesPath)
          withDockerTlsVerify("1")
        }
      }
      is AlternativeContainerCliConnection -> withEnvironment(connectionInfo.envs)
    }.let { Unit /*exhaustive when*/ }
  }

/**
 * Shows a warning with the exception's message and an action that opens the Docker connection
 * settings. The action passes the project only while it is not disposed.
 */
fun notifyDockerComposeExecutionFailed(project: Project?, e: ProcessNotCreatedException) {
  notificationGroup.createNotification(
    DockerBundle.message("DockerComposeCliUtil.error.compose.execution.failed"),
    e.localizedMessage, NotificationType.WARNING)
    .addAction(
      NotificationAction.createSimple(DockerBundle.message("DockerComposeExecutionFailed.notification.action.title")) {
        ShowSettingsUtil.getInstance().showSettingsDialog(
          project?.notDisposedOrNull(), DockerNamedConnectionConfigurable::class.java)
      })
    .notify(project)
}

private fun Project.notDisposedOrNull() = if (isDisposed) null else this

/**
 * Maps each image-removal setting for "down" one to one onto the builder's image kind.
 */
fun DockerComposeRemoveImagesOnDown.toKind(): DockerComposeDownCliBuilder.ImageKind =
  when (this) {
    DockerComposeRemoveImagesOnDown.ALL -> DockerComposeDownCliBuilder.ImageKind.all
    DockerComposeRemoveImagesOnDown.LOCAL -> DockerComposeDownCliBuilder.ImageKind.local
    DockerComposeRemoveImagesOnDown.NONE -> DockerComposeDownCliBuilder.ImageKind.none
  }

/**
 * Adds the collected map, which may include the IDE's own environment, to the builder's
 * environment.
 */
fun <T : AbstractDockerComposeCmdCliBuilder<T>> T.withEnvironmentVariablesData(envsData: EnvironmentVariablesData) =
  this.apply {
    withEnvironment(envsData.collectEnvironmentVariablesMap())
  }

/**
 * Parent variables go in first and user variables second, so a user value wins on a duplicate key.
 * For example, parent PATH=/usr/bin and user PATH=/opt gives /opt. LinkedHashMap keeps the
 * insertion order.
 */
fun EnvironmentVariablesData.collectEnvironmentVariablesMap() : Map<String, String> {
  val envs = LinkedHashMap<String, String>()
  if (this.isPassParentEnvs) {
    envs.putAll(EnvironmentUtil.getEnvironmentMap())
  }
  envs.putAll(this.envs)
  return envs
}

fun defaultPtyOptions(): PtyOptions? =
  defaultPtyOptionsByNoPty(null)

/**
 * Null noPty means "decide by platform": no PTY on Windows, and default local PTY options
 * elsewhere. true always gives null, and false always gives PTY options.
 */
fun defaultPtyOptionsByNoPty(noPty: Boolean?): PtyOptions? =
  if (noPty ?: SystemInfo.isWindows) null
  else LocalTargetPtyOptions(PtyCommandLine.getDefaultPtyOptions())

/**
 * Rebuilds local PTY options from the platform defaults with the stored console mode and size.
 * Cygwin launch is always switched off.
 */
fun DockerComposeLocalPtyOptions?.toTargetPtyOptions(): PtyOptions? = when {
  this == null -> null
  else -> LocalTargetPtyOptions(LocalPtyOptions.defaults().builder()
                                  .consoleMode(consoleMode)
                                  .useCygwinLaunch(false)
                                  .initialColumns(initialColumns)
                                  .initialRows(initialRows)
                                  .build())
}

/**
 * Local options keep only the console mode, columns and rows. Cygwin and a missing ConPTY are
 * logged as errors and not carried into the result. Non-local options fall back to the Compose
 * defaults with the same column and row counts.
 */
fun PtyOptions?.toDockerComposePtyOptions(): DockerComposeLocalPtyOptions? =
  if (this == null) null
  else when (val options = this) {
    is LocalTargetPtyOptions -> {
      if (options.localPtyOptions.useCygwinLaunch) {
        Logger.getInstance(DockerComposeLocalPtyOptions::class.java).error(
          "Running Docker Compose with Cygwin is not supported as it hasn't been tested. Disabled Cygwin automatically.")
      }
      if (!options.localPtyOptions.useWinConPty && LocalPtyOptions.shouldUseWinConPty()) {
        Logger.getInstance(DockerComposeLocalPtyOptions::class.java).error(
          "Running Docker Compose on Windows without ConPTY is not supported. Enabled ConPTY automatically.")
      }
      DockerComposeLocalPtyOptions(options.localPtyOptions.consoleMode,
                                   options.localPtyOptions.initialColumns,
                                   options.localPtyOptions.initialRows)
    }
    else -> defaultDockerComposePtyOptions(options.initialColumns, options.initialRows)
  }
