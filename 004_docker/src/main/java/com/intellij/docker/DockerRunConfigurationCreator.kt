package com.intellij.docker

import com.intellij.docker.deployment.DockerRunConfig
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType
import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.RunDialog
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration

/** Makes Docker deploy run configurations for a file and runs them (new, temporary or stored) with [executor]. */
class DockerRunConfigurationCreator(val project: Project, private val executor: Executor) {

  /**
   * A new, not yet stored configuration deploying [sourceFile] with [sourceType] to [server] (none chosen when null);
   * null when the Docker connection type offers no deployment settings.
   */
  fun createConfiguration(sourceFile: VirtualFile?, sourceType: DockerSingletonDeploymentSourceType,
                          server: RemoteServer<DockerCloudConfiguration>?): DockerRunConfig.Wrapper? {
    val type = DockerCloudType.getInstance()
    // Null when the configurator is of another class; the generic arguments are not checked at run
    // time.
    @Suppress("UNCHECKED_CAST")
    val configurator = type.createDeploymentConfigurator(project)
                         as? com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator<DockerDeploymentConfiguration, DockerCloudConfiguration>
                       ?: return null
    // Created with an empty name; the name is set on the settings below.
    val runConfiguration = DeployToServerRunConfiguration(project, "", type, configurator, sourceType.singletonSource)
    // A null server leaves the configuration with no server chosen.
    runConfiguration.serverName = server?.name
    runConfiguration.deploymentConfiguration.sourceFilePath = sourceFile?.path
    val settings = RunnerAndConfigurationSettings(runConfiguration)
    // Falls back to the type's presentable name when no name can be suggested.
    settings.name = sourceType.suggestConfigurationName(runConfiguration.deploymentConfiguration) ?: sourceType.presentableName
    // Null when the settings are not a Docker configuration.
    return DockerRunConfig.Wrapper.wrapIfDocker(settings)
  }

  /** Shows the new configuration's editor; stores and runs it when confirmed. */
  fun configureAndRun(wrapper: DockerRunConfig.Wrapper) {
    // When the dialog is cancelled, nothing is stored or run.
    if (RunDialog.editConfiguration(project, wrapper.settings, wrapper.runConfigName)) {
      RunManager.getInstance(project).addConfiguration(wrapper.settings)
      run(wrapper.settings)
    }
  }

  /** Stores the configuration (as the platform keeps a temporary one) and runs it. */
  fun runAsTemporary(wrapper: DockerRunConfig.Wrapper) {
    // Stored without showing any dialog.
    RunManager.getInstance(project).addConfiguration(wrapper.settings)
    run(wrapper.settings)
  }

  fun run(settings: RunnerAndConfigurationSettings) {
    // With no runner for this executor and configuration, nothing runs and nothing is reported.
    val runner = ProgramRunner.getRunner(executor.id, settings.configuration) ?: return
    runner.execute(ExecutionEnvironment(executor, runner, settings, project))
  }
}
