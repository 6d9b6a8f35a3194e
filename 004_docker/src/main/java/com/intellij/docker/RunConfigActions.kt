package com.intellij.docker

import com.intellij.docker.deployment.DockerRunConfig
import com.intellij.docker.deploymentSource.DockerSingletonDeploymentSourceType
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.remoteServer.configuration.RemoteServer

/** A menu action that runs a Docker run configuration through [helper]. */
abstract class RunConfigActionBase(protected val helper: DockerRunConfigurationCreator) : DumbAwareAction()

/** Runs a stored configuration; shown by its name. */
class RunExistingRunConfig(helper: DockerRunConfigurationCreator, private val wrapper: DockerRunConfig.Wrapper) : RunConfigActionBase(helper) {
  init {
    // The menu text carries the stored configuration's name.
    templatePresentation.setText(DockerBundle.messagePointer("RunConfigActions.RunExistingRunConfig.text", wrapper.runConfigName))
    templatePresentation.icon = wrapper.config.icon
  }

  /**
   * Runs the stored settings directly; no editor is shown.
   */
  override fun actionPerformed(e: AnActionEvent) = helper.run(wrapper.settings)
}

/** Makes a new configuration for the file, shows its editor, then stores and runs it. */
open class ConfigureNewRunConfig(
  helper: DockerRunConfigurationCreator,
  private val sourceFile: VirtualFile?,
  private val sourceType: DockerSingletonDeploymentSourceType,
  private val server: RemoteServer<DockerCloudConfiguration>?,
) : RunConfigActionBase(helper) {
  init {
    templatePresentation.setText(DockerBundle.messagePointer("RunConfigActions.ConfigureNewRunConfig.text"))
  }

  /** Presets the new configuration before its editor shows. */
  open fun customize(runConfigWrapper: DockerRunConfig.Wrapper) {}

  override fun actionPerformed(e: AnActionEvent) {
    // Null when no configuration could be made; the action then does nothing.
    val wrapper = helper.createConfiguration(sourceFile, sourceType, server) ?: return
    // Presets are applied before configureAndRun, so they show in the editor.
    customize(wrapper)
    helper.configureAndRun(wrapper)
  }
}

/** Runs a new configuration for the file on [docker] at once, without asking. */
open class FireAsTemporaryRunConfigAction(
  helper: DockerRunConfigurationCreator,
  private val sourceFile: VirtualFile,
  private val sourceType: DockerSingletonDeploymentSourceType,
  private val docker: RemoteServer<DockerCloudConfiguration>,
) : RunConfigActionBase(helper) {
  init {
    // The menu text names the target connection.
    templatePresentation.setText(DockerBundle.messagePointer("RunConfigActions.FireAsTemporaryRunConfigAction.text", docker.name))
    templatePresentation.icon = DockerIcons.Docker
  }

  /** Presets the configuration before it runs; null when none could be made. */
  open fun customize(runConfigWrapper: DockerRunConfig.Wrapper?) {}

  override fun actionPerformed(e: AnActionEvent) {
    // May be null; customize is still called with it.
    val wrapper = helper.createConfiguration(sourceFile, sourceType, docker)
    customize(wrapper)
    // Runs only when a configuration was made.
    helper.runAsTemporary(wrapper ?: return)
  }
}
