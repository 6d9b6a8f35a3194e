/*
 * Supplies the TCP-socket choice in the Docker connection settings: an editor with an engine URL
 * field and a certificates-folder field that reads from and writes to a DockerCloudConfiguration.
 * createEditors offers that editor unless a non-Docker tool is requested. resetEditorFrom loads
 * values only for configurations carrying this configurator's ID, and applyEditorTo validates both
 * fields before writing either. isEditorModified delegates to the editor's own comparison, while
 * isShouldBeSelected also claims configurations with no custom configurator that already hold a
 * URL and a certificates path.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.connection.DockerConnectionConfigurator.ConfiguratorContext
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditors
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.dockerTool
import com.intellij.docker.utils.safeTrim
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.dsl.builder.panel
import java.io.File
import javax.swing.JComponent
import javax.swing.JTextField

class DockerTcpConnectionConfigurator : DockerConnectionConfigurator {
  override val id: String = ID

  override val label: String = DockerBundle.message("DockerCloudConfigurable.tcp.socket.text")

  override suspend fun createEditors(context: ConfiguratorContext): ContributedEditors? {
    // A null tool still gets the editor; only a tool other than dockerTool yields null.
    if (context.containerManagementTool != null && context.containerManagementTool != dockerTool) return null
    return ContributedEditors(MyEditor())
  }

  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool? = dockerTool

  override fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean {
    // An editor of any other type is reported as modified rather than unchanged.
    return (editor as? MyEditor)?.isModified(baseline) ?: true
  }

  override fun isShouldBeSelected(config: DockerCloudConfiguration): Boolean {
    return super.isShouldBeSelected(config)
           || config.customConfiguratorId == null
           && !config.apiUrl.isBlank()
           && !config.certificatesPath.isNullOrBlank()
  }

  private inner class MyEditor : ContributedEditor() {
    private lateinit var myApiUrlTextField: JTextField
    private lateinit var myCertificatesPathTextField: TextFieldWithBrowseButton

    /**
     * The URL is compared trimmed, but the path text is compared as typed, so added spaces in the
     * path field count as a change.
     */
    override fun isModified(config: DockerCloudConfiguration): Boolean =
      safeTrim(myApiUrlTextField.text) != safeTrim(config.apiUrl)
      || myCertificatesPathTextField.text != config.certificatesPath

    override fun resetEditorFrom(s: DockerCloudConfiguration) {
      // Configurations owned by another configurator leave the fields as they are.
      if (s.customConfiguratorId == this@DockerTcpConnectionConfigurator.id) {
        myApiUrlTextField.text = s.apiUrl
        myCertificatesPathTextField.text = s.certificatesPath.orEmpty()
      }
    }

    /**
     * Both checks throw before anything is assigned, so a RuntimeConfigurationError leaves s
     * untouched.
     */
    override fun applyEditorTo(s: DockerCloudConfiguration) {
      val apiUrl = safeTrim(myApiUrlTextField.text)
      if (apiUrl.isNullOrEmpty()) {
        throw RuntimeConfigurationError(DockerBundle.message("DockerCloudConfigurable.error.apiUrlRequired"))
      }
      val certificatesPath = safeTrim(myCertificatesPathTextField.text)
      // An empty certificates path is allowed; a given one must exist
      if (!certificatesPath.isNullOrEmpty() && !File(certificatesPath).exists()) {
        throw RuntimeConfigurationError(DockerBundle.message("DockerCloudConfigurable.error.certificatesFolder.missing", certificatesPath))
      }
      s.apiUrl = apiUrl
      // The trimmed path is stored, and an empty one passes the check above.
      s.certificatesPath = certificatesPath
    }

    /**
     * Both fields are lateinit and set only here, so isModified, resetEditorFrom and applyEditorTo
     * need this to have run first.
     */
    override fun createEditor(): JComponent {
      return panel {
        row {
          label(DockerBundle.message("DockerCloudConfigurable.engine.url.text"))
          textField()
            .also { myApiUrlTextField = it.component }
        }
        row {
          label(DockerBundle.message("DockerCloudConfigurable.certificates.folder.text"))
          textFieldWithBrowseButton()
            .also {
              val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
                .withTitle(DockerBundle.message("DockerCloudConfigurable.chooser.certificates.title"))
              // TEXT_FIELD_WHOLE_TEXT replaces the whole field text with the chosen folder.
              it.component.addBrowseFolderListener(null, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT)
              myCertificatesPathTextField = it.component
            }
        }
      }
    }
  }

  companion object {
    /**
     * Serves as id, which resetEditorFrom matches against customConfiguratorId.
     */
    const val ID: String = "DockerTcpConnectionConfigurator"
  }
}
