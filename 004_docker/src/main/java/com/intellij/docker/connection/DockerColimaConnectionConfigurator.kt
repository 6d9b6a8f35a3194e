/*
 * Connection configurator for Colima that contributes a settings editor with no controls. When
 * Colima or no tool is selected, it supplies an editor whose apply step points the configuration
 * at Colima's fixed API URL and clears the certificates path. Modification checks go to that
 * editor, and any other editor counts as modified.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.cli.ColimaCli
import com.intellij.docker.cli.ColimaCliExecutor
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.colimaTool
import com.intellij.openapi.options.SettingsEditor

import javax.swing.JComponent
import javax.swing.JPanel

class DockerColimaConnectionConfigurator : DockerConnectionConfigurator {

  companion object {
    /**
     * Returned by id; as a const in the companion it can be read without an instance.
     */
    const val ID: String = "DockerColimaConnectionConfigurator"
  }

  override val id: String
    get() = ID

  override val label: String
    get() = "Colima"

  /**
   * Returns colimaTool whatever the configuration holds.
   */
  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool? = colimaTool

  override suspend fun createEditors(context: DockerConnectionConfigurator.ConfiguratorContext): DockerConnectionConfigurator.ContributedEditors? {
    // Only contribute if Colima is the selected container management tool (or unset)
    if (context.containerManagementTool != null && context.containerManagementTool != colimaTool) return null

    // Query Colima status; the result is not used
    val colimaCliExecutor = ColimaCliExecutor()
    colimaCliExecutor.status()
    return DockerConnectionConfigurator.ContributedEditors(MyEditor())
  }

  override fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean {
    // A failed cast gives null, so an editor other than MyEditor falls through to true.
    return (editor as? MyEditor)?.isModified(baseline) ?: true
  }

  private class MyEditor : DockerConnectionConfigurator.ContributedEditor() {

    override fun resetEditorFrom(s: DockerCloudConfiguration) {
      //Colima doesn't have any configuration options
    }

    override fun applyEditorTo(s: DockerCloudConfiguration) {
      // Applying always replaces any earlier apiUrl and certificatesPath in s, whatever reset
      // loaded.
      s.apiUrl = ColimaCli.API_URL
      s.certificatesPath = null
    }

    override fun createEditor(): JComponent {
      // Empty panel, since there are no fields to edit; this matches the no-op reset.
      return JPanel()
    }
  }
}
