/*
 * Adds Podman as a connection option for the Docker integration. Most members pass the
 * DockerCloudConfiguration to the PodmanService singleton, which supplies the CLI objects, the
 * agent config and the connection kind. The connection hint picks the default Docker CLI
 * connection for a direct Podman instance. For a named system connection it picks an alternative
 * connection that carries environment variables. Editors are contributed only when no tool or the
 * Podman tool is selected. The executable editor is wired to the base editor so that it can
 * refresh the base editor's connection list.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.AlternativeContainerCliConnection
import com.intellij.docker.agent.DefaultDockerCliConnection
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerCliConnectionHint
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.cli.podmanConnectionEnvs
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.podman.PodmanInstanceConnection
import com.intellij.docker.podman.PodmanService
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.podmanTool
import com.intellij.openapi.options.SettingsEditor
import org.jetbrains.annotations.Nls

class PodmanConnectionConfigurator : DockerConnectionConfigurator, DockerConnectionConfigurator.Beta {
  override val dockerCliCreator: suspend (DockerCloudConfiguration) -> DockerCli
    get() = { config -> PodmanService.getInstance().getDockerCompatibleCli(config) }

  /**
   * Compose commands reuse the same Docker-compatible CLI object that dockerCliCreator returns,
   * cast to CliExecutor.
   */
  override val dockerComposeCliCreator: (suspend (DockerCloudConfiguration) -> CliExecutor)?
    get() = { config -> PodmanService.getInstance().getDockerCompatibleCli(config) as CliExecutor }

  override val id: String
    get() = ID

  override val label: @Nls String
    get() = DockerBundle.message("PodmanConnectionConfigurator.podman.label")

  override suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig? {
    return PodmanService.getInstance().getDockerAgentConfig(config)
  }

  override fun getDockerCliConnectionHint(config: DockerCloudConfiguration): DockerCliConnectionHint {
    return when (val conn = PodmanService.getInstance().getConnectionConfiguration(config)) {
      PodmanInstanceConnection.Direct -> {
        DefaultDockerCliConnection
      }

      is PodmanInstanceConnection.SystemConnection -> {
        // The environment is built from the stored connection name, so the CLI targets that named
        // Podman system connection.
        AlternativeContainerCliConnection(podmanConnectionEnvs(conn.connectionName))
      }
    }
  }

  /**
   * The configuration is ignored; this configurator always reports the Podman tool.
   */
  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool? {
    return podmanTool
  }

  override suspend fun createEditors(context: DockerConnectionConfigurator.ConfiguratorContext): DockerConnectionConfigurator.ContributedEditors? {
    // A null tool means nothing has been chosen yet, so editors are still contributed in that
    // case.
    if (context.containerManagementTool != null && context.containerManagementTool != podmanTool) {
      // only show when podman is selected
      return null
    }
    val baseEditor = PodmanConnectionEditor(context.coroutineScope, PodmanService.getInstance().getCachedPodmanExecutablePath())
    // The base editor must exist first because its combo-box refresh is passed as the callback, so
    // a changed executable path reloads the listed connections.
    val executableEditor = instantiatePodmanConnectionExecutableEditor(context.coroutineScope, baseEditor::updatePodmanConnectionsComboBox)
    return DockerConnectionConfigurator.ContributedEditors(baseEditor, executableEditor)
  }

  override fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean {
    // Any other editor type, including the executable editor, reports no modification.
    return (editor as? PodmanConnectionEditor)?.isModified(baseline) ?: false
  }

  companion object {
    const val ID: String = "podman"
  }
}
