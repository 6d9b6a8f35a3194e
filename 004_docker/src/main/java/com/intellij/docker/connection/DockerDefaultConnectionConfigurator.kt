/*
 * Offers the platform's local default Docker endpoint as a connection choice: a named pipe on
 * Windows, a fixed socket on macOS, and the standard and rootless sockets on other Unix systems.
 * createEditors builds an editor only for the docker tool. It first loads the local CLI contexts,
 * then merges those with unix or npipe endpoints with the built-in defaults in a combo box. The
 * editor reads and writes apiUrl and clears certificatesPath. isShouldBeSelected recognizes a
 * configuration that points at a default URL without certificates, and projects opened from a WSL
 * UNC path are not applicable.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.connection.DockerConnectionConfigurator.ConfiguratorContext
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditors
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditor
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.cli.DockerCliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.dockerTool
import com.intellij.execution.wsl.WslPath
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.asSequence
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.util.system.OS
import com.sun.security.auth.module.UnixSystem
import javax.swing.JComponent
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls

/**
 * This implementation detects system default connection URL.
 */
@ApiStatus.Internal
class DockerDefaultConnectionConfigurator : DockerConnectionConfigurator {
  companion object {
    private val logger: Logger = logger<DockerDefaultConnectionConfigurator>()

    @NonNls
    const val ID = "DockerDefaultConnectionConfigurator"
  }

  override val id: String = ID

  /**
   * Branch order matters: the Mac check runs before the Unix one, so macOS gets its own label. On
   * any other system the property initializer throws, so the configurator cannot be constructed.
   */
  override val label: String = when {
    SystemInfo.isWindows -> DockerBundle.message("DockerCloudConfigurable.docker.for.windows.radio.title")
    SystemInfo.isMac -> DockerBundle.message("DockerCloudConfigurable.docker.for.mac.radio.title")
    SystemInfo.isUnix -> DockerBundle.message("DockerCloudConfigurable.unix.socket.text")
    else -> throw IllegalStateException("Unsupported system for default docker connection")
  }

  private class MyEditor(val contexts: List<DockerCli.Context>) : ContributedEditor() {
    private val myCombobox = ComboBox<ApiUrlItem>().apply {
      minimumAndPreferredWidth = 400
      renderer = listCellRenderer("") {
        text(value.name)
        text(value.url) {
          foreground = JBColor.GRAY
        }
      }
      (contexts.filter {
        it.dockerEndpoint.startsWith("unix") || it.dockerEndpoint.startsWith("npipe")
      }
        .map {
          ApiUrlItem.FromContext(it)
        } + ApiUrlItem.Default.values)
        .distinctBy {
          it.url
        }
        .forEach { addItem(it) }

      // The combo is hidden when there is nothing to choose. For example, on Windows with no pipe
      // contexts, only the named pipe remains.
      isVisible = itemCount > 1
    }

    override fun createEditor(): JComponent {
      return myCombobox
    }

    override fun isModified(config: DockerCloudConfiguration): Boolean {
      // With no selection, the first platform default is compared, which matches what
      // applyEditorTo would write.
      val currentValue = (myCombobox.selectedItem as? ApiUrlItem)?.url
                         ?: ApiUrlItem.Default.values.first().url
      return currentValue != config.apiUrl
    }

    override fun resetEditorFrom(s: DockerCloudConfiguration) {
      val items = myCombobox.model.asSequence().filterNotNull().toList()
      // The saved URL is matched first; otherwise the entry named "default" is used, which may be
      // a context of that name that won the distinctBy. If neither exists, the selection becomes
      // null.
      val item = items.find { it.url == s.apiUrl } ?: items.find { it.name == ApiUrlItem.DEFAULT_NAME }
      myCombobox.selectedItem = item
    }

    override fun applyEditorTo(s: DockerCloudConfiguration) {
      val apiUrl = (myCombobox.selectedItem as? ApiUrlItem)?.url
                   ?: ApiUrlItem.Default.values.first().url

      s.apiUrl = apiUrl
      // Certificates are cleared so the saved configuration satisfies the blank-certificates
      // condition in isShouldBeSelected.
      s.certificatesPath = null
    }
  }

  override suspend fun createEditors(context: ConfiguratorContext): ContributedEditors? {
    val containerManagementTool = context.containerManagementTool
    // A null tool is treated as docker; any other tool gets no editor.
    if (containerManagementTool != null && containerManagementTool != dockerTool) {
      return null
    }

    check(SystemInfo.isWindows || SystemInfo.isMac || SystemInfo.isUnix) {
      "Unsupported system for default docker connection"
    }
    // A failing CLI call is only logged and yields no contexts, so the editor still offers the
    // defaults.
    val contexts = runCatching {
      val localExecutor = DockerCliExecutor.createLocal()
      localExecutor.contextsLs()
    }
      .onFailure {
        logger.warn(it)
      }
      .getOrDefault(emptyList())

    return ContributedEditors(MyEditor(contexts))
  }

  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool? = dockerTool

  override fun isShouldBeSelected(config: DockerCloudConfiguration): Boolean {
    return super.isShouldBeSelected(config) || (
      ApiUrlItem.Default.values.firstOrNull { it.url == config.apiUrl } != null
      && config.certificatesPath.isNullOrBlank())
  }

  override fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean {
    // Editors of any other type are always reported as modified.
    return (editor as? MyEditor)?.isModified(baseline) ?: true
  }

  override fun isApplicableTo(configuration: DockerCloudConfiguration, project: Project?): Boolean {
    return if (project != null && isLocatedInWsl(project)) {
      false
    }
    else {
      super.isApplicableTo(configuration, project)
    }
  }

  private fun isLocatedInWsl(project: Project): Boolean {
    // Only on Windows, a project file path that parses as a WSL UNC path, such as
    // \\wsl$\Ubuntu\home\p, counts as located in WSL.
    if (OS.CURRENT == OS.Windows) {
      val projectFilePath = project.projectFilePath

      projectFilePath?.let { path ->
        val pair = WslPath.parseWindowsUncPath(path)
        if (pair != null) {
          return true
        }
      }
    }
    return false
  }

  private sealed interface ApiUrlItem {

    val name: String
    val url: String

    class Default(override val name: String, override val url: String) : ApiUrlItem {
      companion object {
        val DEFAULT_UNIX = Default(DEFAULT_NAME, "unix:///var/run/docker.sock")
        val DEFAULT_WIN = Default(DEFAULT_NAME, "npipe:////./pipe/docker_engine")
        val DEFAULT_MAC = Default(DEFAULT_NAME, DockerCloudConfiguration.DEFAULT_MAC_SOCK)
        /**
         * The URL embeds the current UID, such as /run/user/1000/docker.sock. When the UID cannot
         * be read, it embeds the literal "<null>".
         */
        val UNIX_ROOTLESS = Default("rootless", "unix:///run/user/${computeUID()}/docker.sock")

        val values: List<ApiUrlItem> = when {
          SystemInfo.isWindows -> listOf(DEFAULT_WIN)
          SystemInfo.isMac -> listOf(DEFAULT_MAC)
          SystemInfo.isUnix -> listOf(DEFAULT_UNIX, UNIX_ROOTLESS)
          else -> emptyList()
        }

        /**
         * On Windows, and whenever UnixSystem fails, this returns "<null>". Failures are logged as
         * errors.
         */
        private fun computeUID() = when {
          SystemInfo.isWindows -> "<null>"
          else -> runCatching {
            UnixSystem().uid.toString()
          }
            .onFailure {
              logger<DockerDefaultConnectionConfigurator>().error(it)
            }
            .getOrElse { "<null>" }
        }
      }
    }

    class FromContext(val context: DockerCli.Context) : ApiUrlItem {
      override val name: String = context.name
      override val url: String = context.dockerEndpoint
    }

    companion object {
      fun isRootless(url: String): Boolean {
        // Only an exact string match with the computed rootless URL counts.
        return url == Default.UNIX_ROOTLESS.url
      }

      const val DEFAULT_NAME = "default"
    }
  }
}
