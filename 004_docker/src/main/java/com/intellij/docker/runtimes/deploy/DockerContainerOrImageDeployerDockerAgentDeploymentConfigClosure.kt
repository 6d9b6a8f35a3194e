package com.intellij.docker.runtimes.deploy

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentSourceType
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerLabel
import com.intellij.docker.agent.settings.DockerLabelImpl
import com.intellij.docker.agent.settings.DockerLink
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.resolveFile
import com.intellij.util.execution.ParametersListUtil
import java.io.File

class DockerContainerOrImageDeployerDockerAgentDeploymentConfigClosure internal constructor(
  private val sourceFile: File,
  private val configuration: DockerDeploymentConfiguration,
  private val deployer: DockerContainerOrImageDeployer,
  private val agentSourceType: DockerAgentSourceType
) : DockerAgentDeploymentConfig {

  override fun getFile(): File = sourceFile
  override fun getPullImage(): DockerAgentDeploymentConfig.PullImage = configuration.pullImage
  /**
   * Trims each tag and drops blank ones, so [" a ", "", "b"] becomes ["a", "b"]; the result can be
   * empty but is never null.
   */
  override fun getImageTags(): Array<String> = configuration.separateImageTags
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .toTypedArray()
  override fun getContainerName(): String? = configuration.containerName?.trim()
  override fun getCustomRunOptions(): Array<String>? = configuration.runCliOptions.parseToArray()
  override fun getCustomBuildOptions(): Array<String>? = configuration.buildCliOptions.parseToArray()
  /**
   * Null or blank option strings give null instead of an empty array; anything else is split into
   * arguments by ParametersListUtil.
   */
  private fun String?.parseToArray() = this?.takeIf { it.isNotBlank() }?.let { ParametersListUtil.parseToArray(it) }
  override fun withTty(): Boolean = true
  /**
   * Adds a label only when the container name is null or blank and the run configuration has a
   * non-blank name; in every other case it returns null, not an empty array.
   */
  override fun getLabels(): Array<DockerLabel>? {
    // Without an explicit container name, mark the container with the run configuration it came from
    if (containerName.isNullOrBlank()) {
      val runnerAndConfigSettings = deployer.task.executionEnvironment.runnerAndConfigurationSettings
      if (runnerAndConfigSettings != null && runnerAndConfigSettings.name.isNotBlank()) {
        val marker = DockerLabelImpl()
        marker.key = "com.intellij.docker.source.run.configuration"
        // The value joins the project name and the run configuration name with "|", e.g. project
        // "shop" and configuration "api" give "shop|api".
        marker.value = "${runnerAndConfigSettings.configuration.project.name}|${runnerAndConfigSettings.name}"
        return arrayOf(marker)
      }
    }
    return null
  }

  override fun sourceType(): String = agentSourceType.name
  override fun isBuildImageOnly(): Boolean = configuration.isBuildOnly
  override fun isKeepExistingContainer(): Boolean = configuration.isKeepExistingContainer
  /**
   * A null context folder path stays null; otherwise the path is resolved against the task's
   * project.
   */
  override fun getCustomContextFolder(): File? = configuration.contextFolderPath?.let { resolveFile(deployer.task.project, it) }

  override fun getEntrypoint(): Array<String>? = DockerContainerOrImageDeployer.parseToCommandLine(configuration.entrypoint)
  override fun getCommand(): Array<String>? = DockerContainerOrImageDeployer.parseToCommandLine(configuration.command)
  /**
   * Empty collections come back as null, not as empty arrays, and the same rule holds for links,
   * volumes, env vars, build args and images to pull.
   */
  override fun getPortBindings(): Array<DockerPortBinding>? = configuration.portBindings.takeIf { it.isNotEmpty() }?.toTypedArray()
  /**
   * Maps false to null, so the config reports either true or nothing, never an explicit false.
   */
  override fun getPublishAllPorts(): Boolean? = isPublishAllPorts().takeIf { it }
  override fun isPublishAllPorts() = configuration.isPublishAllPorts
  override fun getLinks(): Array<DockerLink>? = configuration.links.takeIf { it.isNotEmpty() }?.toTypedArray()
  override fun getVolumeBindings(): Array<DockerVolumeBinding>? = configuration.volumeBindings.takeIf { it.isNotEmpty() }?.toTypedArray()
  override fun getEnvVars(): Array<DockerEnvVar>? = configuration.envVars.takeIf { it.isNotEmpty() }?.toTypedArray()
  override fun getBuildArgs(): Array<DockerEnvVar>? = configuration.buildArgs.takeIf { it.isNotEmpty() }?.toTypedArray()
  override fun getImplicitlyRequiredImages(): Array<String>? = configuration.imagesToPullBeforeRun.takeIf { it.isNotEmpty() }?.toTypedArray()
}
