/*
 * Adapts a Docker deployment run configuration into the agent's deployment config, reading each
 * value from the configuration on every access rather than caching it. Values are normalized on
 * the way out: strings are trimmed, option strings are split into argument arrays, and empty
 * collections become null. The deployer's task supplies the execution environment and project used
 * for the source label and context folder resolution.
 */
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

  override val file: File get() = sourceFile
  override val pullImage: DockerAgentDeploymentConfig.PullImage get() = configuration.pullImage
  /**
   * Each tag is trimmed and blank ones are dropped, so [" a ", " ", "b"] yields ["a", "b"]; no
   * tags gives an empty array, not null.
   */
  override val imageTags: Array<String> get() = configuration.separateImageTags
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .toTypedArray()
  override val containerName: String? get() = configuration.containerName?.trim()
  /**
   * A null or blank option string yields null rather than an empty array.
   */
  override val customRunOptions: Array<String>? get() = configuration.runCliOptions.parseToArray()
  override val customBuildOptions: Array<String>? get() = configuration.buildCliOptions.parseToArray()
  /**
   * Non-blank text is split into separate arguments by ParametersListUtil.
   */
  private fun String?.parseToArray() = this?.takeIf { it.isNotBlank() }?.let { ParametersListUtil.parseToArray(it) }
  /**
   * A TTY is requested for every deployment.
   */
  override fun withTty(): Boolean = true
  override val labels: Array<DockerLabel>? get() {
    // Without an explicit container name, mark the container with the run configuration it came from
    if (containerName.isNullOrBlank()) {
      val runnerAndConfigSettings = deployer.task.executionEnvironment.runnerAndConfigurationSettings
      if (runnerAndConfigSettings != null && runnerAndConfigSettings.name.isNotBlank()) {
        val marker = DockerLabelImpl()
        marker.key = "com.intellij.docker.source.run.configuration"
        // Joins project name and run configuration name with "|", e.g. project "demo" and
        // configuration "Run app" give "demo|Run app".
        marker.value = "${runnerAndConfigSettings.configuration.project.name}|${runnerAndConfigSettings.name}"
        return arrayOf(marker)
      }
    }
    // Null when a container name is set or there is no named run configuration.
    return null
  }

  /**
   * Reports the enum constant's name as a string.
   */
  override fun sourceType(): String = agentSourceType.name
  override val isBuildImageOnly: Boolean get() = configuration.isBuildOnly
  override val isKeepExistingContainer: Boolean get() = configuration.isKeepExistingContainer
  /**
   * A null path leaves the context folder null; otherwise the path is resolved against the task's
   * project.
   */
  override val customContextFolder: File? get() = configuration.contextFolderPath?.let { resolveFile(deployer.task.project, it) }

  override val entrypoint: Array<String>? get() = DockerContainerOrImageDeployer.parseToCommandLine(configuration.entrypoint)
  override val command: Array<String>? get() = DockerContainerOrImageDeployer.parseToCommandLine(configuration.command)
  /**
   * Empty collections here and below are reported as null, not as empty arrays.
   */
  override val portBindings: Array<DockerPortBinding>? get() = configuration.portBindings.takeIf { it.isNotEmpty() }?.toTypedArray()
  /**
   * Only ever true or null, never false.
   */
  override val publishAllPorts: Boolean? get() = isPublishAllPorts.takeIf { it }
  override val isPublishAllPorts get() = configuration.isPublishAllPorts
  override val links: Array<DockerLink>? get() = configuration.links.takeIf { it.isNotEmpty() }?.toTypedArray()
  override val volumeBindings: Array<DockerVolumeBinding>? get() = configuration.volumeBindings.takeIf { it.isNotEmpty() }?.toTypedArray()
  override val envVars: Array<DockerEnvVar>? get() = configuration.envVars.takeIf { it.isNotEmpty() }?.toTypedArray()
  override val buildArgs: Array<DockerEnvVar>? get() = configuration.buildArgs.takeIf { it.isNotEmpty() }?.toTypedArray()
  override val implicitlyRequiredImages: Array<String>? get() = configuration.imagesToPullBeforeRun.takeIf { it.isNotEmpty() }?.toTypedArray()
}
