/*
 * Adds a Docker connection mode for when isInDocker reports true, bound to one Eel machine by its
 * internal name. createEditors hands out an editor, behind a registry flag, that records the
 * project's Eel machine name in the configuration's contributedData. isApplicableTo and
 * isEditorModified compare that stored name with the current one. configureConnection runs `docker
 * system dial-stdio` through the Eel API of the context path's parent and wraps the process as the
 * agent's socket. Command lookup and CLI process creation both go through cliProcessCreator, which
 * defaults the working directory to the context path root.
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
import com.intellij.docker.updateBinaryPaths
import com.intellij.docker.utils.which
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.InvalidDataException
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.ExecuteProcessException
import com.intellij.platform.eel.ExecuteProcessOptionsBuilder
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.platform.eel.provider.getResolvedEelMachine
import com.intellij.platform.eel.provider.toEelApi
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JPanel

class DockerInDockerConnectionConfigurator : DockerConnectionConfigurator {
  private fun getEelMachineInternalName(project: Project) =
    project.getEelMachine().internalName

  private fun getEelMachineInternalName(path: Path): String? {
    val eelMachine = path.getEelDescriptor().getResolvedEelMachine()
    return eelMachine?.internalName
  }

  /**
   * Yields null when contributedData is null or the key is absent; a non-String value under the
   * key makes the cast throw.
   */
  private fun getStoredEelMachineInternalName(config: DockerCloudConfiguration): String? =
    config.contributedData?.get(EEL_MACHINE_INTERNAL_NAME) as String?

  override val id: String = ID
  override val label: String = DockerBundle.message("DockerInDockerConfigurator.label")
  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool? =
    dockerTool

  override suspend fun createEditors(context: ConfiguratorContext): ContributedEditors? {
    // Returning null means no editor is contributed, both when the registry flag is off and when
    // there is no project.
    if (Registry.`is`("docker.in.docker.config.enabled")) {
      val project = context.project
      if (project != null) {
        return ContributedEditors(DockerInDockerConfigEditor(getEelMachineInternalName(project)))
      }
    }
    return null
  }

  override fun isEditorModified(
    editor: SettingsEditor<DockerCloudConfiguration>,
    baseline: DockerCloudConfiguration,
  ): Boolean {
    val currentModel = getStoredEelMachineInternalName(baseline)
    // Any other editor type gives null, so it counts as modified whenever a name is stored.
    val newModel = (editor as? DockerInDockerConfigEditor)?.eelMachineInternalName
    return currentModel != newModel
  }

  override val commandLocator: suspend (DockerCloudConfiguration, String) -> String?
    get() = { dockerCloudConfiguration, command ->
      which(command) { commandLine ->
        CliExecutor(commandLine, emptyMap(), dockerCloudConfiguration.cliProcessCreator)
      }
    }

  override val eelApiProvider: suspend (DockerCloudConfiguration) -> EelApi
    get() = { config -> config.contextPath?.asEelPath()?.descriptor?.toEelApi() ?: throw InvalidDataException("Missing context EelApi") }

  override fun getDockerCliConnectionHint(config: DockerCloudConfiguration): DockerCliConnectionHint = DefaultDockerCliConnection

  override val cliProcessCreator: suspend (DockerCloudConfiguration, GeneralCommandLine) -> Process
    get() = { dockerCloudConfiguration, commandLine ->
      val commandLine = commandLine
        .withWorkingDirectory(commandLine.workingDirectory ?: dockerCloudConfiguration.contextPath?.root)
      commandLine.createProcess()
    }

  override fun isApplicableTo(configuration: DockerCloudConfiguration, project: Project?): Boolean {
    if (project != null && isInDocker(project)) {
      // With nothing stored, any project in Docker qualifies. With stored "a" and a project
      // machine "b", the result is false.
      return getStoredEelMachineInternalName(configuration)?.let { // check that the EEL is the same
        it == getEelMachineInternalName(project)
      } ?: true
    }
    return false
  }

  override suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig? {
    // Uses the parent of contextPath and gives null when either path or the Eel API is missing.
    val api = config.contextPath?.parent?.asEelPath()?.descriptor?.toEelApi() ?: return null
    // Runs before dockerExePath is read below, since the `!!` throws if the path is still null.
    config.updateBinaryPaths()
    // The socket's process is spawned on that Eel by blocking cancellably until spawnProcess
    // returns, then converted to a java Process.
    return DockerAgentConfig.WithConnectionViaSocket { ProcessBasedDummySocket {
      runBlockingCancellable {
        try {
          api.exec.spawnProcess(ExecuteProcessOptionsBuilder(config.dockerExePath!!).args("system", "dial-stdio").build()).convertToJavaProcess()
        }
        catch (e: ExecuteProcessException) {
          throw e
        }
      }
    } }
  }

  override fun isShouldBeSelected(config: DockerCloudConfiguration): Boolean =
    isInDocker(config.contextPath)

  companion object {
    const val ID = "DockerInDockerConnectionConfigurator"

    // The key is prefixed with ID so it stays apart from other entries in contributedData.
    private const val EEL_MACHINE_INTERNAL_NAME = "$ID.eelMachineInternalName"
  }

  /**
   * Has no settings UI and only carries the machine name captured when createEditors built it.
   */
  private class DockerInDockerConfigEditor(val eelMachineInternalName: String) : ContributedEditor() {
    override fun createEditor(): JComponent {
      return JPanel()
    }

    /**
     * Left empty because the carried name never changes after construction.
     */
    override fun resetEditorFrom(s: DockerCloudConfiguration) {
    }

    override fun applyEditorTo(s: DockerCloudConfiguration) {
      // When contributedData is null, nothing is stored.
      s.contributedData?.put(EEL_MACHINE_INTERNAL_NAME, eelMachineInternalName)
    }

  }
}
