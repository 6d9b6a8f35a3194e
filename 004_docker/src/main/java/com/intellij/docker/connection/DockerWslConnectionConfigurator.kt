/*
 * Connects the Docker integration to a container engine inside a WSL distribution. The chosen
 * distribution's msId is stored in the configuration's contributed data under
 * WSL_DISTRIBUTION_KEY. The editor writes that id, and configureConnection later reads it to start
 * "wsl -d <id> <docker exe> system dial-stdio" as the socket. So a connection can only be
 * configured after the editor has applied a distribution. CLI processes, command lookup and path
 * mapping all run against the distribution that the configuration resolves.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.connection.DockerConnectionConfigurator.ConfiguratorContext
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditors
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditor
import com.intellij.docker.agent.DefaultDockerCliConnection
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerCliConnectionHint
import com.intellij.docker.agent.client.ProcessBasedDummySocket
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.dockerTool
import com.intellij.docker.settings.podmanTool
import com.intellij.docker.updateBinaryPaths
import com.intellij.docker.utils.getWslDistribution
import com.intellij.docker.utils.which
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.wsl.WSLCommandLineOptions
import com.intellij.execution.wsl.WSLDistribution
import com.intellij.execution.wsl.WslDistributionManager
import com.intellij.execution.wsl.WslPath
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.platform.eel.EelApi
import com.intellij.util.PathMappingSettings
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.LazyThreadSafetyMode

class DockerWslConnectionConfigurator : DockerConnectionConfigurator {

  companion object {
    const val ID: String = "DockerWslConnectionConfigurator"
    /**
     * Key holding the selected distribution's msId. It is read by configureConnection,
     * resetEditorFrom and isModified, and written by applyEditorTo.
     */
    const val WSL_DISTRIBUTION_KEY: String = ID + ".distribution"
  }

  override val id: String
    get() = DockerWslConnectionConfigurator.ID
  override val label: String
    get() = DockerBundle.message("DockerWslConnectionConfigurator.label")

  override val eelApiProvider: suspend (DockerCloudConfiguration) -> EelApi
    get() = DockerWslConnectionConfiguratorEelApiProviderClosure()

  /**
   * Without a project the configurator always applies. Inside Docker it never applies. When the
   * configuration names a WSL id and the project file is a WSL UNC path, it applies only if the
   * ids match. Any missing piece (no WSL id, no file path, non-UNC path) yields null, which the
   * elvis turns into true. Example: id "Ubuntu" with the project in "Debian" gives false.
   */
  override fun isApplicableTo(configuration: DockerCloudConfiguration, project: Project?): Boolean {
    if (project == null) return true

    return !isInDocker(project) && configuration.getWSLId()?.let {
      project.getProjectFilePath()?.let { filePath ->
        WslPath.parseWindowsUncPath(filePath)?.let { parsedWslPath ->
          parsedWslPath.distributionId == it
        }
      }
    } ?: true
  }

  /**
   * Fails with an error when no distribution resolves. Windows paths in cmd are remapped before
   * patchCommandLine wraps it into a launch inside that distribution.
   */
  override val cliProcessCreator: suspend (DockerCloudConfiguration, GeneralCommandLine) -> Process
    get() = { config: DockerCloudConfiguration, cmd: GeneralCommandLine ->
      val distribution = config.getWslDistribution() ?: error("Cannot find wsl distribution")

      cmd.remapWinPathsToWslPaths()

      val wslCommandLine = distribution.patchCommandLine(cmd, null, WSLCommandLineOptions())

      wslCommandLine.createProcess()
    }

  override suspend fun createEditors(context: ConfiguratorContext): ContributedEditors? {
    // Contributes no editor for tools other than docker or podman; a null tool is accepted.
    // Distributions are listed on the IO dispatcher, and an empty list throws instead of producing
    // an empty combo box.
    if (context.containerManagementTool != null && context.containerManagementTool !in setOf(dockerTool, podmanTool)) return null
    val distributions = withContext(Dispatchers.IO, DockerWslConnectionConfiguratorCreateEditorsDistributionsClosure())
    if (distributions.isEmpty()) {
      throw RuntimeException("Can't find WSL distributions")
    }
    return ContributedEditors(MyEditor(distributions))
  }

  override suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig? {
    // Returns null when no distribution was stored, leaving the connection unconfigured.
    // updateBinaryPaths runs first so that dockerExePath is current for the wsl command.
    val distribution = config.contributedData?.get(WSL_DISTRIBUTION_KEY) ?: return null
    config.updateBinaryPaths()
    return DockerAgentConfig.WithConnectionViaSocket {
      ProcessBasedDummySocket {
        ProcessBuilder().command(
          "wsl", "-d", distribution, config.dockerExePath, "system", "dial-stdio"
        ).start()
      }
    }
  }

  override fun getDockerCliConnectionHint(config: DockerCloudConfiguration): DockerCliConnectionHint = DefaultDockerCliConnection

  override fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean {
    // Any editor of another class is reported as modified.
    return (editor as? MyEditor)?.isModified(baseline) ?: true
  }

  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool? = dockerTool

  override val pathMapper: (DockerCloudConfiguration, Project?) -> PathMappingSettings
    get() = fun(config: DockerCloudConfiguration, _: Project?): PathMappingSettings {
      // Throws when asked for a configuration owned by a different configurator.
      val id = config.customConfiguratorId
      if (id == ID) {
        return DockerWslConnectionConfiguratorPathMapperClosure1x1()
      }
      error("Configurator ID is: $id but should be $ID")
    }

  override val commandLocator: (suspend (DockerCloudConfiguration, String) -> String?)?
    get() = { config: DockerCloudConfiguration, command: String ->
      val path = which(command) { CliExecutor(it, emptyMap(), config.cliProcessCreator) }
      assertPathIsNotInWindowsMounts(path)
    }

  private class MyEditor(private val distributions: List<WSLDistribution>) : ContributedEditor() {

    /**
     * Built unsynchronized on first access, with items in the order of distributions.
     */
    private val myDistributionComboBox: ComboBox<WSLDistribution> by lazy(LazyThreadSafetyMode.NONE) {
      ComboBox<WSLDistribution>(
        DefaultComboBoxModel<WSLDistribution>(distributions.toTypedArray())
      )
    }

    override fun resetEditorFrom(s: DockerCloudConfiguration) {
      val distributionId = s.contributedData?.get(WSL_DISTRIBUTION_KEY)
      val selected = distributionId?.let {
        WslDistributionManager.getInstance().getOrCreateDistributionByMsId(it)
      }
      // Falls back to the first distribution when nothing is stored. The list is non-empty because
      // createEditors rejects empty lists.
      myDistributionComboBox.selectedItem = selected ?: distributions.first()
    }

    override fun applyEditorTo(s: DockerCloudConfiguration) {
      myDistributionComboBox.selectedItem?.let { item ->
        val selected = item as WSLDistribution
        // If the context path is a WSL path, its distribution must equal the selected msId.
        // Otherwise an error is thrown before anything is written.
        s.contextPath?.let { contextPath ->
          com.intellij.docker.agent.util.WslPath.from(contextPath.toString())?.distribution?.let { distro ->
            if (distro != selected.msId) {
              throw RuntimeConfigurationError(
                DockerBundle.message("DockerWslConnectionConfigurator.distribution.match.error", distro)
              )
            }
          }
        }
        if (!distributions.contains(selected)) {
          throw RuntimeConfigurationError(
            DockerBundle.message("DockerWslConnectionConfigurator.distribution.error", selected)
          )
        }
        // Saved only when contributedData exists; otherwise the selection is silently dropped.
        s.contributedData?.put(WSL_DISTRIBUTION_KEY, selected.msId)
      }
    }

    override fun createEditor(): JComponent = myDistributionComboBox

    override fun isModified(config: DockerCloudConfiguration): Boolean {
      // With no selection the right side is null, so the result is unmodified only when no id is
      // stored.
      return config.contributedData?.get(WSL_DISTRIBUTION_KEY) != (myDistributionComboBox.selectedItem as? WSLDistribution)?.msId
    }
  }
}
